/*
 * Maps coordinates to hierarchical grid labels and turns labels back into corner coordinates. It
 * also checks whether the database already holds cluster data for a set of labels and stores
 * clusters received as JSON. getContainingGrids labels every latitude/longitude pair with
 * getGridLabel, and gridClusterStatus asks DatabaseManager about those labels for one attribute
 * string. addClustersToDatabase writes clusters on a background thread, then posts
 * ClusterInfoUpdated. getBoundaries reads corners of the first and fourth labels through
 * getLatLogForLabel.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.brasario.main.BrasaRio;
import com.brasario.main.event.ClusterInfoUpdated;
import com.brasario.main.model.ClusterInfo;
import com.brasario.main.model.MyInt;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterUtils {
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls share one
     * instance.
     */
    private static ClusterUtils INSTANCE;

    public static synchronized ClusterUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClusterUtils();

        }
        return INSTANCE;
    }

    /**
     * Crosses every latitude with every longitude, giving latitudes.length × longitudes.length
     * labels in latitude-major order, duplicates kept. Two of each give the order (lat0,lon0),
     * (lat0,lon1), (lat1,lon0), (lat1,lon1).
     */
    public ArrayList<String> getContainingGrids(double[] latitudes, double[] logitudes, int zoomLevel) {
        ArrayList<String> gridsInfo = new ArrayList<>();

        for (int i = 0; i < latitudes.length; i++)
            for (int j = 0; j < logitudes.length; j++) {
                String label = getGridLabel(latitudes[i], logitudes[j], zoomLevel);
                gridsInfo.add(label);
            }
        return gridsInfo;
    }


    /**
     * The first pair names the globe quadrant split at the equator and prime meridian. Each
     * further step halves the offsets and moves the center toward the point. Labels hold 2 +
     * 2·max(0, level−2) characters. Example: lat 10, lon 20, level 3 gives "00" with center
     * (45,90); the loop halves to 22.5/45, and both values fall below the center, giving "10". The
     * result is "0010".
     */
    public String getGridLabel(double latitude, double logitude, int level) {
        String label = "";
        double selLatitude = 45;
        double selLogitude = 90;
        double centerLat;
        double centerLong;
        boolean latPos = false;
        boolean longPos = false;

        if (latitude < 0.0) {
            centerLat = -45;
        }
        else {
            centerLat = 45;
            latPos = true;
        }

        if (logitude < 0) {
            centerLong = -90;
        }
        else {
            centerLong = 90;
            longPos = true;
        }

        label += getLabelPart(latPos, longPos);

        for (int n = 0; n < level - 2; n++) {
            latPos = false;
            longPos = false;
            selLatitude = selLatitude / 2.0;
            selLogitude = selLogitude / 2.0;

            // A value exactly on a center line counts as the positive half, just as zero does at
            // the top level.
            if (latitude < centerLat) {
                centerLat -= selLatitude;
            }
            else {
                centerLat += selLatitude;
                latPos = true;
            }

            if (logitude < centerLong) {
                centerLong -= selLogitude;
            }
            else {
                centerLong += selLogitude;
                longPos = true;
            }
            label += getLabelPart(latPos, longPos);
        }
        return label;
    }

    /**
     * North-east is "00", north-west "01", south-west "10" and south-east "11"; getLatLogForLabel
     * decodes the same mapping.
     */
    public String getLabelPart(boolean latPos, boolean longPos) {
        String lp;
        if (latPos) {
            if (longPos) {
                lp = "00";
            }
            else
                lp = "01";
        }
        else {
            if (longPos)
                lp = "11";
            else
                lp = "10";
        }
        return lp;
    }

    /**
     * True only if every label is cached for these attributes, stopping at the first miss; an
     * empty list gives true.
     */
    public boolean gridClusterStatus(ArrayList<String> gridLabels, String attributes, Context context) {
        boolean isPresent = true;
        for (String label: gridLabels) {
            if (!DatabaseManager.getInstance(context).getGridInfoStatus(label, attributes)) {
                isPresent = false;
                break;
            }
        }
        return isPresent;
    }

    /**
     * Runs on the thread pool. For each cluster with users it adds a cluster row, then links up to
     * three user ids to it as MyInt rows and updates the cluster with that list. An exception ends
     * the loop but keeps clusters already written, and onPostExecute still posts the event.
     */
    public void addClustersToDatabase(final JSONArray toShowClusters, final int zoomLevel, final String attributes, final Context context) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                try {
                    for (int i=0; i<toShowClusters.length(); i++) {
                        JSONObject clusterInfo = toShowClusters.getJSONObject(i);
                        double latitude = clusterInfo.getDouble("latitude");
                        double longitude = clusterInfo.getDouble("longitude");
                        JSONArray jUserids = clusterInfo.getJSONArray("userids");
                        long nodeNumber = clusterInfo.getLong("nodeNumber");
                        int nUsers = clusterInfo.getInt("userlistsize");
                        // Clusters whose user list size is zero are skipped entirely.
                        if (nUsers > 0) {
                            int userSize = nUsers;
                            ClusterInfo addedCluster = DatabaseManager.getInstance(context).addClustersToDb(zoomLevel, latitude, longitude, userSize, null, attributes, nodeNumber);
                            if (addedCluster != null) {
                                ArrayList<MyInt> userids = new ArrayList<MyInt>();
                                int numberOfUseridsToParse;
                                // Only the first three ids are examined, so skipping the current
                                // user among them leaves fewer than three. With no signed-in user,
                                // none are stored.
                                if (jUserids.length() > 3)
                                    numberOfUseridsToParse = 3;
                                else
                                    numberOfUseridsToParse = jUserids.length();
                                for (int j = 0; j < numberOfUseridsToParse; j++) {
                                    if (BrasaRio.getInstance().getCurrentUser() != null && jUserids.getInt(j) != BrasaRio.getInstance().getCurrentUser().getUserId()) {
                                        MyInt userid = new MyInt();
                                        userid.userid = jUserids.getInt(j);
                                        userid.clusterInfo = addedCluster;
                                        MyInt updatedUserid = DatabaseManager.getInstance(context).addMyInt(userid);
                                        if (updatedUserid != null)
                                            userids.add(updatedUserid);
                                    }
                                }
                                addedCluster.userids = userids;
                                DatabaseManager.getInstance(context).updateCluser(addedCluster);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ClusterInfoUpdated event = new ClusterInfoUpdated();
                event.attributes = attributes;
                EventBus.getDefault().post(event);
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Needs at least four labels. It returns [lat, lon, lat, lon] from corner 0 of the first label
     * and corner 2 of the fourth label, which match the (lat0,lon0) and (lat1,lon1) entries of
     * getContainingGrids with two of each.
     */
    public ArrayList<Double> getBoundaries(ArrayList<String> gLabels) {
        ArrayList<Double> boundaries = new ArrayList<Double>();
        double[] latLong = getLatLogForLabel(gLabels.get(0), 0);
        boundaries.add(latLong[0]);
        boundaries.add(latLong[1]);

        latLong = getLatLogForLabel(gLabels.get(3), 2);
        boundaries.add(latLong[0]);
        boundaries.add(latLong[1]);

        return boundaries;
    }

    /**
     * Each pair k (from 1) adds ±90/2^k to latitude and ±180/2^k to longitude, landing on the cell
     * center. One more half step then moves to the corner: 0 north-west, 1 south-west, 2
     * south-east, 3 north-east. Example: "00" has center (45,90), and corner 0 gives (90,0).
     * Unrecognized pairs add nothing.
     */
    public double[] getLatLogForLabel(String label, int whichCorner) {
        double[] latLong = {0.00, 0.00};
        int powerCount = 0;
        for (int i=0; i<label.length(); i+=2) {
            powerCount += 1;
            double selLat = 00;
            double selLong = 00;
            String labelPart = label.substring(i, i+2);
            if (labelPart.equalsIgnoreCase("00")) {
                selLat = 90;
                selLong = 180;
            }
            else if (labelPart.equalsIgnoreCase("01")) {
                selLat = 90;
                selLong = -180;
            }
            else if (labelPart.equalsIgnoreCase("10")) {
                selLat = -90;
                selLong = -180;
            }
            else if (labelPart.equalsIgnoreCase("11")) {
                selLat = -90;
                selLong = 180;
            }
            double powerFactor = Math.pow(2,powerCount);
            latLong[0] += (selLat/powerFactor);
            latLong[1] += (selLong/powerFactor);
        }

        if (powerCount < 0)
            powerCount = 0;

        double powerFactor = Math.pow(2, powerCount);
        // A corner value outside 0–3 leaves the center unchanged.
        switch (whichCorner) {
            case 0:
                latLong[0] += 90 / powerFactor;
                latLong[1] -= 180 / powerFactor;
                break;
            case 1:
                latLong[0] -= 90 / powerFactor;
                latLong[1] -= 180 / powerFactor;
                break;
            case 2:
                latLong[0] -= 90 / powerFactor;
                latLong[1] += 180 / powerFactor;
                break;
            case 3:
                latLong[0] += 90 / powerFactor;
                latLong[1] += 180 / powerFactor;
                break;
        }

        return latLong;
    }
}
