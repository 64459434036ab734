/*
 * Runs one HTTP request per instance off the UI thread with OkHttp and hands the parsed JSON body
 * to a Callback on the UI thread. Callers chain progress, hide or disable first, which change the
 * given views or dialogs at once. Then get or post starts the task, and onPostExecute undoes those
 * changes before reporting. Failures give a null result with a status code and message held in
 * fields. A cache-first Picasso image loader is also offered, separate from the task.
 */
package rw.mopay.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.schoolmopaypos.R;

public class HttpRequest extends AsyncTask<Map<String, ?>, Integer, JSONObject> {

    Callback callback;
    String url;
    View progressView = null;
    View hideView = null;
    View disableView = null;
    ProgressDialog progressDialog = null;
    SweetAlertDialog sweetAlertDialog = null;
    Context context;

    /**
     * Status and message passed to the callback; they stay 200 and empty on success and are set by
     * doInBackground on failure.
     */
    int response_code = 200;
    String response = "";


    public HttpRequest(Context context){
        this.context = context;
    }

    /**
     * An AsyncTask instance executes only once, so each request needs a new HttpRequest; chain
     * progress, hide or disable before this call.
     */
    public void get(String url, Class<JSONObject> responseType, Callback callback) {
        this.url = url;
        this.callback = callback;
        // An empty parameter map makes the request a GET
        this.execute(new HashMap<String, Object>());
    }

    /**
     * A non-empty map is sent as a form POST; a null map still POSTs with a single temp field,
     * while an empty map becomes a GET.
     */
    public void post(String url, Map params, Callback callback) {
        this.url = url;
        this.callback = callback;
        this.execute(params);
    }

    /**
     * Shows the view now; onPostExecute sets it GONE when the request ends.
     */
    public HttpRequest progress(View progressView){
        this.progressView = progressView;
        progressView.setVisibility(View.VISIBLE);
        return this;
    }

    public HttpRequest progress(ProgressDialog progressDialog){
        this.progressDialog = progressDialog;
        progressDialog.show();
        return this;
    }

    public HttpRequest progress(SweetAlertDialog progressDialog){
        this.sweetAlertDialog = progressDialog;
        progressDialog.show();
        return this;
    }

    /**
     * Tries Picasso's cache only, and on a miss reloads from the network, showing the placeholder
     * drawable if that also fails.
     */
    public void image(final ImageView imageView, final String imageUrl){
        Picasso.get()
                .load(imageUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        //Try again online if cache failed
                        Picasso.get()
                                .load(imageUrl)
                                .error(R.drawable.placeholder_image)
                                .into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Log.v("Picasso","Could not fetch image");
                                    }
                                });
                    }
                });

    }

    /**
     * Stays hidden until onPostExecute makes it VISIBLE again.
     */
    public HttpRequest hide(View hideView){
        this.hideView = hideView;
        hideView.setVisibility(View.GONE);
        return this;
    }

    /**
     * Stays disabled until onPostExecute re-enables it.
     */
    public HttpRequest disable(View disableView){
        this.disableView = disableView;
        disableView.setEnabled(false);
        return this;
    }

    @Override
    protected JSONObject doInBackground(Map<String, ?>... params) {
        Map<String, ?> body = params[0];
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody;
        FormBody.Builder bodyContent = new FormBody.Builder();

        if(body != null) {

            for (String param : body.keySet()) {
                // Each value is sent as its toString() text, so numbers and other objects become
                // strings.
                String value = body.get(param).toString();
                bodyContent = bodyContent.add(param, value);
            }
        }else{
            // Let's just pass a fake param so that we can make the request as POST
            bodyContent.add("temp","temp");
        }
        formBody = bodyContent.build();

        url = (url.contains("?") ? url + "&lang=" : url + "?lang=") + context.getString(R.string.strLang);

        Log.e("URL",url);
        Request request;

        // Only a non-null empty map selects GET; formBody is built either way but is not attached
        // here.
        if (body != null && body.isEmpty()) {
            request = new Request.Builder()
                    .url(url)
                    .header("Authorization","YOUR_API_KEY")
                    .get()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("Authorization","YOUR_API_KEY")
                    .post(formBody)
                    .build();
        }

        // try-with-resources
        try (Response response = client.newCall(request).execute()) {
            // Any body that is not a JSON object throws JSONException and is reported as 500; the
            // HTTP status is not copied into response_code, which stays 200 for any parsable body.
            String res =  response.body().string();
            Log.e("ERRRR2",res);

            JSONObject jsonObject = new JSONObject(res);
            return jsonObject;
        } catch (IOException e) {
            response_code = 400;

            // A message containing "failed to connect", in any letter case, marks an unreachable
            // server as 101; other I/O errors become 400 with the exception message appended.
            if(String.valueOf(e.getMessage()).toLowerCase().contains("failed to connect")){
                response_code = 101;
                // Outside the try block, response names the message field again, not the closed
                // OkHttp Response.
                response = context.getString(R.string.network_error);
            }else{
                response_code = 400;
                response = context.getString(R.string.lbl_error) + e.getMessage();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            response_code = 500;
            response = context.getString(R.string.internal_server_error);
        }
        // A null result tells the callback to rely on response_code and the message instead.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        if(this.progressView != null)
            this.progressView.setVisibility(View.GONE);

        if(this.hideView != null)
            this.hideView.setVisibility(View.VISIBLE);

        if(this.disableView != null)
            this.disableView.setEnabled(true);

        if(this.progressDialog != null)
            this.progressDialog.dismiss();

        if(this.sweetAlertDialog != null)
            this.sweetAlertDialog.dismiss();

        // this.response is needed because the parameter named response shadows the message field.
        callback.HttpCallback(response, response_code, this.response);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        this.callback.HttpCallback(null, 502, "BAD GATEWAY");
    }
}
