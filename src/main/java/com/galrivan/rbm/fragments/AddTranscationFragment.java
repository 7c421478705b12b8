/*
 * Records a transaction for the member whose mobile number, name and id arrive as fragment
 * arguments. Creating the view starts a product request that fills the list for the product
 * picker, and the site is picked from two fixed choices. The picked product's position plus one
 * becomes its numeric type. Adding posts product, site, type, bag count, memberid and user id,
 * then shows the coded reply in a dialog. A success reloads the WebView, where viewTranscation
 * loads the transaction table. Both requests share one lazily made queue, which onDestroy cancels
 * and stops.
 */
package com.galrivan.rbm.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTranscationFragment extends Fragment{
    View v;
    WebView wv;
    Bundle bundle;
    EditText etproduct,etbags,etsite;
    Button baddtranscation,bviewtranscation;
    TextView tvmbno,tvname;
    long mbno;
    private ProgressDialog mProgress;
    String product,site,name,memberid;
    /**
     * id is the user id from the arguments, type is the 1-based position of the chosen product,
     * and bags is the parsed bag count.
     */
    int id,type,bags;
    AlertDialog levelDialog;
    /**
     * Product names from the fetch reply. The array is null until that reply has been parsed.
     */
    CharSequence[] items;
    final CharSequence[] sites={"Commercial","Residential"};
    SharedPreferences pref;
    RequestQueue requestQueue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.fragment_add_transcation,container,false);
        getActivity().setTitle("Add Transcation");
        bundle=getArguments();
        // Without arguments mbno and id stay 0 and name stays null, so the labels show "0" and
        // "null".
        if(bundle!=null)
        {
            mbno=bundle.getLong("mb",0);
            name=bundle.getString("name");
            id=bundle.getInt("id");
        }
        tvmbno =v.findViewById(R.id.tvtransmbno);
        tvname =v.findViewById(R.id.tvtransname);

        etproduct =v.findViewById(R.id.etproduct);
        etbags =v.findViewById(R.id.etallocatedbags);
        etsite=v.findViewById(R.id.etsite);

        baddtranscation =v.findViewById(R.id.baddtranscation);
        bviewtranscation=v.findViewById(R.id.bviewtranscation);

        // Appends each value to the label's layout text after a space; a label "Mobile" with mbno
        // 98 reads "Mobile 98".
        tvmbno.setText(tvmbno.getText().toString() + " " + mbno);
        tvname.setText(tvname.getText().toString() + " " + name);

        wv=v.findViewById(R.id.wv);

        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Processing...");
        mProgress.setMessage("Please wait...");
        mProgress.setCancelable(false);
        mProgress.setIndeterminate(true);

        // Starts the product request at once, showing the progress dialog while the rest of the
        // view is wired up. The request does not use memberid, so reading it afterwards does not
        // matter.
        fetchProducts();

        // MODE_PRIVATE is reached through the activity instance here, but it is the same constant
        // as Context.MODE_PRIVATE.
        pref =getActivity().getSharedPreferences("UserDetails", getActivity().MODE_PRIVATE);
        memberid =pref.getString("memberid","");

        etsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose Site");
                // -1 opens the list with nothing selected. Picking either entry sets site and the
                // field text, and then closes the dialog.
                builder.setSingleChoiceItems(sites, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item)
                        {
                            case 0:
                                site="Commercial";
                                etsite.setText(site);
                                break;
                            case 1:
                                site="Residential";
                                etsite.setText(site);
                                break;
                        }
                        // levelDialog holds the picker most recently created by either click
                        // listener, and that is the one dismissed here.
                        levelDialog.dismiss();
                    }
                });
                levelDialog = builder.create();
                levelDialog.show();
            }
        });
        etproduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose Product");
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        product =items[item].toString();
                        // Position 0 gives type 1, so the third product listed gives type 3. This
                        // ties type to the order of the fetch reply.
                        type=item+1;
                        etproduct.setText(product);
                        levelDialog.dismiss();

                    }
                });
                levelDialog = builder.create();
                levelDialog.show();
            }
        });
        bviewtranscation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTranscation();
            }
        });
        baddtranscation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the three typed or picked inputs are checked, because the mobile number,
                // name and id come from the arguments. A non-integer bag count makes
                // Integer.parseInt throw before any request.
                if (!TextUtils.isEmpty(etproduct.getText()) && !TextUtils.isEmpty(etbags.getText()) && !TextUtils.isEmpty(etsite.getText())){
                    bags =Integer.parseInt(etbags.getText().toString());
                    addTranscation();
                }
                else
                {
                    if (TextUtils.isEmpty(etproduct.getText()))
                    {
                        etproduct.setError("Enter Product");
                    }
                    if (TextUtils.isEmpty(etsite.getText()))
                    {
                        etsite.setError("Enter Site");
                    }
                    if (TextUtils.isEmpty(etbags.getText()))
                    {
                        etbags.setError("Enter Number of Bags");
                    }
                }
            }
        });
        return v;
    }

    void fetchProducts()
    {
        mProgress.show();
        StringRequest stringRequest =new StringRequest(Request.Method.POST, Config.URL_FETCH_PRODUCTS, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mProgress.dismiss();
                    // The expected shape is {"data":[{"Category":{"name":...}}, ...]}, giving one
                    // name per entry. The dialog is dismissed first, so it closes even if parsing
                    // fails. A JSONException stops the loop, which leaves items null if the array
                    // was never made, or its later slots null otherwise.
                    JSONObject j = new JSONObject(response);
                    JSONArray jsonArray = j.getJSONArray("data");
                    items=new CharSequence[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        JSONObject childJSONObject = jo.getJSONObject("Category");
                        items[i]=childJSONObject.getString("name");
                    }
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
        });
        if (requestQueue==null)
            requestQueue= Volley.newRequestQueue(getActivity());
        int socketTimeout=20000;
        RetryPolicy retryPolicy=new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }
    /**
     * Loads the table page for this user and member into the WebView. With id 5 and memberid "12"
     * the query is userid=5&memberid=12.
     */
    void viewTranscation()
    {
        wv.getSettings();
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(false);
        wv.loadUrl(Config.ADMIN_PANEL_URL +"fetch-transcation-table.php?" +"userid="+id +"&memberid=" + memberid);
    }

    public void addTranscation()
    {
        mProgress.show();
        StringRequest stringRequest =new StringRequest(Request.Method.POST, Config.URL_ADD_TRANSCATION, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgress.dismiss();
                // A reply that is not an integer, like any other unknown reply, shows "Unable to Add...".
                try {
                    // Checked on the raw, untrimmed reply before any number parsing: the branch
                    // runs when the first '1' is the second character. For " 1 25" it shows " 25",
                    // the text from index 2 on.
                    if (response.indexOf("1")==1)
                    {
                        showDialog("Insufficient Bags.Please check left stock -> "+response.substring(2));
                    }
                    else if (Integer.parseInt(response.trim()) == 2) {
                        showDialog("Product Added Succesfully");
                        // Reloads whatever page the WebView last loaded, so an open transaction
                        // table shows the new row.
                        wv.reload();
                    }
                    else if(Integer.parseInt(response.trim())==3)
                    {
                        showDialog("Not Added ");
                    }
                    else if(Integer.parseInt(response.trim())==4)
                    {
                        showDialog("This product is not available for you to sell");
                    }
                    else
                    {
                        showDialog("Unable to Add...");
                    }
                }
                catch (NumberFormatException e){showDialog("Unable to Add...");}
                catch (Exception e){e.printStackTrace();}

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                mProgress.dismiss();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body, so product, site and type are whatever was
                // last picked, even after the form text has been cleared.
                Map<String, String> params=new HashMap<>();
                params.put("name",name);
                params.put("product", product);
                params.put("site", site);
                // type and bags are sent as decimal text, for example type 2 becomes "2".
                params.put("type", type+"");
                params.put("bags", bags +"");
                params.put("memberid", memberid);
                params.put("userid", id +"");
                return params;
            }
        };
        // One queue serves the form's requests until onDestroy. There is a 20-second timeout per
        // attempt, with Volley's default retry count and backoff.
        if (requestQueue==null)
            requestQueue= Volley.newRequestQueue(getActivity());
        int socketTimeout=20000;
        RetryPolicy retryPolicy=new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * This uses the support AlertDialog and leaves it cancelable, so Back closes it without
     * clearing. OK empties the three inputs, but the picked product, site and type keep their
     * values.
     */
    public void showDialog(String message) {
        android.support.v7.app.AlertDialog.Builder dialog=new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        etproduct.setText("");
                        etsite.setText("");
                        etbags.setText("");
                    }
                });
        dialog.show();
    }

    /**
     * Cancels the requests still running, so that no reply reaches a form that is gone, and stops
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
