package com.tordevio.app.feedback;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.Stop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Names of the route feedback files kept in cache/Navigation for one load stop, and the pieces of
 * the GPX track that navigation logs there.
 */
public class FeedbackUtil {

  /**
   * The route dumped by GPXTask, e.g. "route_<load id>_<stop number>.json".
   */
  public static String getRouteFileName(Load load, Stop stop) {
    return "route_" + fileKey(load, stop) + ".json";
  }

  /**
   * The GPX track of the drive to the stop, e.g. "track_<load id>_<stop number>.gpx".
   */
  public static String getGPXFileName(Load load, Stop stop) {
    return "track_" + fileKey(load, stop) + ".gpx";
  }

  /**
   * One track point, stamped with the time it is logged.
   */
  public static String formatGPXPosition(GeoPosition position) {
    GeoCoordinate coordinate = position.getCoordinate();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><time>%s</time></trkpt>",
        coordinate.getLatitude(), coordinate.getLongitude(), format.format(new Date()));
  }

  /**
   * Closes the track segment, the track and the document.
   */
  public static String formatGPXEnd() {
    return "</trkseg></trk></gpx>";
  }

  private static String fileKey(Load load, Stop stop) {
    String loadKey = String.valueOf(load.getId()).replaceAll("[^A-Za-z0-9_-]", "_");
    return loadKey + "_" + stop.getStopNumber();
  }
}
