/*
 * Shows the members that the server lists for the memberid kept in the "UserDetails" preferences,
 * and hands a chosen one to AddTranscationFragment. onCreateView prepares the progress dialog and
 * the row-click listener, then calls fetchMembers, which POSTs memberid through Volley. The reply
 * fills the parallel arrays names, mbs and ids and the list adapter together, and the click
 * listener reads those arrays by row position, so it depends on them matching the adapter. The
 * request is tagged with this fragment, which lets onDestroy cancel it and stop the queue.
 */
package com.galrivan.rbm.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galrivan.rbm.R;
import com.galrivan.rbm.utilities.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the members that the server holds for the stored memberid. Choosing one opens the
 * transaction form for that member.
 */
public class ViewMemberFragment extends Fragment{
    View v;
    ListView lvmembers;
    private ProgressDialog mProgress;
    /**
     * Read in onCreateView; when no memberid was saved this is the empty string, and that is still
     * sent.
     */
    String memberid;
    /**
     * names, mbs and ids are filled together from one reply, so index i of each describes list row
     * i; they stay null until the first reply, which is also when the list gets its first adapter.
     */
    String[] names;
    long[] mbs;
    int[] ids;
    SharedPreferences pref;
    /**
     * Made on the first fetchMembers call and reused by later ones; onDestroy cancels and stops
     * it.
     */
    RequestQueue requestQueue;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("View Member");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.fragment_view_member,container,false);
        lvmembers=v.findViewById(R.id.lvmembers);

        // Not cancelable, so only the reply or error callback in fetchMembers closes it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Processing...");
        mProgress.setMessage("Please wait...");
        mProgress.setCancelable(false);
        mProgress.setIndeterminate(true);

        // The same file and key that StandInTest.fillMemberForm writes before it starts the
        // activity.
        pref =getActivity().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        memberid =pref.getString("memberid","");
        lvmembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
                // position indexes the arrays directly because row i was built from names[i] and
                // mbs[i]; tapping the second of two rows passes mbs[1], names[1] and ids[1].
                Bundle bundle=new Bundle();
                bundle.putLong("mb",mbs[position]);
                bundle.putString("name",names[position]);
                bundle.putInt("id",ids[position]);
                Fragment fragment =new AddTranscationFragment();
                fragment.setArguments(bundle);
                FragmentTransaction ft=getFragmentManager().beginTransaction();
                // Set before replace, because custom animations apply only to operations added
                // after them in the transaction.
                ft.setCustomAnimations(R.anim.slide_from_right,R.anim.slide_to_left);
                ft.replace(R.id.content_frame,fragment);
                // Adding to the back stack lets Back pop the transaction form and show this list
                // again.
                ft.addToBackStack("Add Transcation");
                ft.commit();
            }
        });
        // Runs on every onCreateView, so coming back from the back stack, which rebuilds the view,
        // requests the list again.
        fetchMembers();
        return v;
    }

    /**
     * Expects a JSON object whose "data" array holds objects with "id", "name" and "mb".
     */
    void fetchMembers()
    {
        mProgress.show();
        StringRequest stringRequest =new StringRequest(Request.Method.POST, Config.URL_FETCH_MEMBERS, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Dismissed before parsing, so a reply that is not the expected JSON still
                    // closes the dialog; only a stack trace is then printed, and the arrays and
                    // list keep their old contents.
                    mProgress.dismiss();
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    // Sized to the reply: an empty "data" array gives empty arrays and an empty
                    // list.
                    names=new String[jsonArray.length()];
                    mbs=new long[jsonArray.length()];
                    ids=new int[jsonArray.length()];
                    String[] rows=new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        names[i]=jo.getString("name");
                        // A long, since a ten-digit mobile number such as 9000000001 is larger
                        // than an int can hold.
                        mbs[i]=jo.getLong("mb");
                        ids[i]=jo.getInt("id");
                        // Each row reads name, newline, number, e.g. "Kiran\n9000000001".
                        rows[i]=names[i]+"\n"+mbs[i];
                    }
                    lvmembers.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        },new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                mProgress.dismiss();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params=new HashMap<>();
                params.put("memberid",memberid);
                return params;
            }
        };
        if (requestQueue==null)
            requestQueue= Volley.newRequestQueue(getActivity());
        // 20 s per attempt; with Volley's default single retry and multiplier of 1, the retry
        // waits 40 s, so a silent server holds the dialog for about a minute.
        int socketTimeout=20000;
        RetryPolicy retryPolicy=new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        // The tag lets cancelAll(this) in onDestroy match only requests from this fragment.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Cancels the request still running, so that no reply reaches a list that is gone, and stops
     * the queue's threads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue!=null)
        {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
