/*
 * Presents a form for registering a new member and sends it to the server. Clicking add checks
 * that every field is filled, copies the values into fields, and posts them with the stored
 * memberid through a Volley queue. The server's coded reply is shown in a dialog whose OK button
 * empties the form. The copied fields are read again only when Volley builds the request body, so
 * they must be set before addMemberData runs. The queue is created on first use, and onDestroy
 * cancels this fragment's requests and stops it.
 */
package com.galrivan.rbm.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

public class AddMemberFragment extends Fragment{
    View v;
    Button baddmember,bviewmember;
    EditText etmembername,etmembertype,etmemberregion,etmembermbno,etmembersales,
        etmemberareaoffice,etmemberdistrict;
    private ProgressDialog mProgress;
    /**
     * Values copied from the form at click time; getParams reads them when Volley builds the body,
     * not when the request object is made.
     */
    String name,type,region,sales,areaoffice,district,memberid;
    /**
     * Long.parseLong takes only an optional sign and digits within long range, and other text
     * throws NumberFormatException before any request is made. The number goes out as decimal
     * text, so "0987" is sent as "987".
     */
    long mbno;
    SharedPreferences pref;
    RequestQueue requestQueue;
    /**
     * Sets the activity title once the view exists, so it changes each time this form is shown.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Add Member");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.fragment_add_member,container,false);
        baddmember=v.findViewById(R.id.baddmember);
        bviewmember=v.findViewById(R.id.bviewmember);

        etmembername =v.findViewById(R.id.etmembername);
        etmembertype=v.findViewById(R.id.etmembertype);
        etmemberregion=v.findViewById(R.id.etmemberregion);
        etmembersales=v.findViewById(R.id.etmembersales);
        etmemberareaoffice=v.findViewById(R.id.etmemberareaoffice);
        etmemberdistrict=v.findViewById(R.id.etmemberdistrict);
        etmembermbno=v.findViewById(R.id.etmembermbno);

        // One dialog is built per view and reused. It cannot be cancelled, so it stays up until
        // the response or error listener dismisses it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Processing...");
        mProgress.setMessage("Please wait...");
        mProgress.setCancelable(false);
        mProgress.setIndeterminate(true);

        // memberid falls back to an empty string when nothing is stored under that key, and the
        // empty value is still sent with each add request.
        pref =getActivity().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        memberid =pref.getString("memberid","");
        // Swaps ViewMemberFragment into content_frame and puts the change on the back stack, so
        // Back returns to this form.
        bviewmember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment =new ViewMemberFragment();
                FragmentTransaction ft=getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_from_right,R.anim.slide_to_left);
                ft.replace(R.id.content_frame,fragment);
                ft.addToBackStack("View Member");
                ft.commit();
            }
        });
        baddmember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is sent only when all fields hold text. A single empty field sends the
                // flow to the else branch and no request is made.
                if (!TextUtils.isEmpty(etmembername.getText()) && !TextUtils.isEmpty(etmembertype.getText()) && !TextUtils.isEmpty(etmemberregion.getText())
                        && !TextUtils.isEmpty(etmembersales.getText())&& !TextUtils.isEmpty(etmemberareaoffice.getText()) && !TextUtils.isEmpty(etmembersales.getText()) && !TextUtils.isEmpty(etmemberdistrict.getText())
                        && !TextUtils.isEmpty(etmembermbno.getText()))  {
                    name=etmembername.getText().toString();
                    type=etmembertype.getText().toString();
                    region=etmemberregion.getText().toString();
                    sales=etmembersales.getText().toString();
                    areaoffice=etmemberareaoffice.getText().toString();
                    mbno=Long.parseLong(etmembermbno.getText().toString());
                    district=etmemberdistrict.getText().toString();
                    addMemberData();
                }
                else
                {
                    // Each empty field gets its own error, so several fields can be marked at
                    // once, for example name and district together.
                    if (TextUtils.isEmpty(etmembername.getText()))
                    {
                        etmembername.setError("Enter Name");
                    }
                    if (TextUtils.isEmpty(etmembertype.getText()))
                    {
                        etmembertype.setError("Enter Type");
                    }
                    if (TextUtils.isEmpty(etmemberregion.getText()))
                    {
                        etmemberregion.setError("Enter Region");
                    }
                    if (TextUtils.isEmpty(etmemberareaoffice.getText()))
                    {
                        etmemberareaoffice.setError("Enter Area Office");
                    }
                    if (TextUtils.isEmpty(etmembersales.getText()))
                    {
                        etmembersales.setError("Enter Sales");
                    }
                    if (TextUtils.isEmpty(etmembermbno.getText()))
                    {
                        etmembermbno.setError("Enter Mobile No");
                    }
                    if (TextUtils.isEmpty(etmemberdistrict.getText()))
                    {
                        etmemberdistrict.setError("Enter District");
                    }
                }
            }
        });
        return v;
    }

    public void addMemberData()
    {
        // The dialog is shown before the request is queued; both listeners dismiss it, whichever
        // one runs.
        mProgress.show();
        StringRequest stringRequest =new StringRequest(Request.Method.POST, Config.URL_ADD_MEMBER, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgress.dismiss();
                // The reply is trimmed and read as an integer. 1 means added and waiting for admin
                // approval, 2 means the mobile number already exists, and any other reply, a number
                // or not, means failure.
                int reply;
                try {
                    // Trimming first lets a reply such as "2\n" count as 2 instead of failing to
                    // parse.
                    reply=Integer.parseInt(response.trim());
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric reply becomes 0, which falls through to the failure message.
                    reply=0;
                }
                if (reply==1)
                {
                   showDialog("Member Added Succesfully.Wait for admin to approve Member");
                }
                else if(reply==2)
                    showDialog("Mobile No already exists.View member to check details");
                else
                {
                    showDialog("Unable to Add...");
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors, timeouts after retries and HTTP errors arrive here and are shown
                // as Volley's error text, with no dialog and no clearing of the form.
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                mProgress.dismiss();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the POST body as form fields, so the values
                // are the ones last copied by the add click.
                Map<String, String> params=new HashMap<>();
                params.put("name",name);
                params.put("type",type);
                params.put("region",region);
                params.put("sales",sales);
                params.put("mb",""+mbno);
                params.put("areaoffice",areaoffice);
                params.put("district",district);
                params.put("memberid",memberid);
                return params;
            }
        };
        // One queue serves the form's requests until onDestroy. The 20-second timeout applies to
        // each attempt, with Volley's default retry count and backoff.
        if (requestQueue==null)
            requestQueue= Volley.newRequestQueue(getActivity());
        int socketTimeout=20000;
        RetryPolicy retryPolicy=new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        // The tag is this fragment, which is what cancelAll(this) in onDestroy matches.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Cancels the request still running, so that no reply reaches a form that is gone, and stops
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

    /**
     * The dialog cannot be dismissed except by OK, and OK clears all seven inputs whatever the
     * reply was, so after a duplicate-number reply the user must type everything again.
     */
    public void showDialog(String message) {
        AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        etmembername.setText("");
                        etmembertype.setText("");
                        etmembermbno.setText("");
                        etmemberregion.setText("");
                        etmembersales.setText("");
                        etmemberareaoffice.setText("");
                        etmemberdistrict.setText("");
                    }
                });
        dialog.show();
    }

}
