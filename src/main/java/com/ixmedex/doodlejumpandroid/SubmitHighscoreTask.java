package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one score to the score server in the background with the insertscore url it is given.
 * Nothing reads a result, so only the response code is logged (0 when no answer came).
 */
public class SubmitHighscoreTask extends AsyncTask<String, Void, Integer>
{
    @Override
    protected Integer doInBackground(String... urls)
    {
        int responseCode = 0;

        try
        {
            URL u = new URL(urls[0]);
            HttpURLConnection conn = (HttpURLConnection )u.openConnection();
            // Allows 10 seconds to connect.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();
            responseCode = conn.getResponseCode();
            conn.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute( Integer responseCode )
    {
        Log.d("SubmitHighscoreTask.onPostExecute", "Submit highscore response code: " + responseCode);
    }
}
