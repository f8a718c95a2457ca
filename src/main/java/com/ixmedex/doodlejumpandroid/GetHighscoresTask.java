/*
 * Downloads a leaderboard (daily, weekly or all-time) over HTTP GET in the background. It then
 * parses the pipe-delimited name/score text on the UI thread and broadcasts a Msg_Highscores
 * message. The response code is stored in a field by the background step and read again in
 * onPostExecute. requestId must be set before execute so it is echoed back in the message.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHighscoresTask extends AsyncTask<Integer, Void, String>
{
    /**
     * These ids also become the value of the "l" query parameter.
     */
    public static final int LeaderboardId_Daily = 1;
    public static final int LeaderboardId_Weekly = 2;
    public static final int LeaderboardId_AllTime = 3;

    public int requestId;
    private int responseCode = 0;

    @Override
    protected String doInBackground(Integer... ids)
    {
        InputStream		is = null;
        BufferedReader	br;
        String			line;
        StringBuffer    buf = new StringBuffer("");

        try
        {
            String url = "";

            // An unrecognised id leaves the URL empty, so new URL throws and the exception is
            // caught. responseCode stays 0, and the message reports status 0.
            if ( ids[0] == LeaderboardId_Daily )
            {
                url = "http://scores.example/webservices/phone/leaderboard.cfm?l=" + String.valueOf(LeaderboardId_Daily);
            }
            else if ( ids[0] == LeaderboardId_Weekly )
            {
                url = "http://scores.example/webservices/phone/leaderboard.cfm?l=" + String.valueOf(LeaderboardId_Weekly);
            }
            else if ( ids[0] == LeaderboardId_AllTime )
            {
                url = "http://scores.example/webservices/phone/leaderboard.cfm?l=" + String.valueOf(LeaderboardId_AllTime);
            }
            else
                Log.e("GetHighscoresTask.doInBackground", "Invalid leader board id passed: " + ids[0]);

            is = createHttpConnection( url );
            if ( is != null )
            {
                br = new BufferedReader(new InputStreamReader(is));
                // readLine strips line breaks, so the lines are joined with no separator; parse
                // relies only on the | delimiters.
                while ((line = br.readLine()) != null)
                    buf.append(line);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the stream also frees the connection.
            if ( is != null )
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Returns an empty string on any failure.
        return buf.toString();
    }

    private InputStream createHttpConnection(String url) throws IOException
    {
        InputStream is = null;
        URL			u;

        u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection )u.openConnection();
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("GET");
        conn.connect();
        // Kept in a field for onPostExecute; any code other than 200 returns a null stream, so
        // nothing is read.
        responseCode = conn.getResponseCode();

        if ( responseCode == HttpURLConnection.HTTP_OK )
        {
            is = conn.getInputStream();
        }
        return is;
    }

    /**
     * Both markers must be present. For "|datastart|Ann`120|Bob`95|dataend|", split gives ["",
     * "datastart", "Ann`120", "Bob`95", "dataend"] (trailing empties dropped), so indices 2–3
     * become two entries. "|datastart|dataend|" splits into only 3 fields and returns false.
     */
    private boolean parse(String toParse, Messages.MsgHighscoresData data)
    {
        boolean result = false;
        String[] lines, record;
        int i;
        boolean dataStartPresent = false, dataEndPresent = false;

        if ( ! toParse.isEmpty() )
        {
            dataStartPresent = toParse.indexOf("|datastart|") > -1;
            dataEndPresent = toParse.indexOf("|dataend|") > -1;
            if ( dataStartPresent && dataEndPresent )
            {
                // the entries are delimited with | sign, name and score with ` sign
                lines = toParse.split("\\|");
                if ( lines != null && lines.length > 3 ) // skip the two leading fields and the trailing dataend marker
                {
                    data.names = new String[lines.length-3];
                    data.scores = new int[lines.length-3];
                    for (i=2; i<lines.length-1; i++)
                    {
                        record = lines[i].split("`");
                        // A record without exactly one backtick leaves its slot with a null name
                        // and score 0.
                        if ( record.length == 2 )
                        {
                            // the score might not be a number!!! so we have to catch the exception
                            try
                            {
                                data.names[i-2] = record[0];
                                data.scores[i-2] = Integer.parseInt(record[1]);
                            }
                            catch ( Exception e )
                            {
                                // A non-numeric score clears the name as well.
                                data.names[i-2] = "";
                                data.scores[i-2] = 0;
                            }
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute( String result )
    {
        boolean success;
        Messages.MsgHighscoresData data;

        data = new Messages.MsgHighscoresData();

        // Success needs both HTTP 200 and a successful parse.
        success = responseCode == HttpURLConnection.HTTP_OK ? true : false;

        if ( success )
        {
            success = parse( result , data );
        }

        data.requestId = requestId;
        data.status = success ? 1 : 0;

        NotificationCenter.sendMessage(Messages.Msg_Highscores, data, 0, 0);
    }
}
