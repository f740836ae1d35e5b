/*
 * Builds a fixed set of in-memory video libraries once, when the class is first loaded, to use in
 * place of database results. The static block fills sLibs with a library under slug safety holding
 * three videos and one under slug empty holding none. getTestData looks libraries up by slug,
 * while getEmptyLibrary builds a new empty library on each call.
 */
package com.tordevio.app.videos;

import com.tordevio.sdk.messaging.forms.Video;
import com.tordevio.sdk.messaging.forms.VideoLibrary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class VideoLibraryTestData {

  /**
   * Filled only by the static initializer; getTestData returns these same instances, so changes a
   * caller makes to a returned library are seen by later callers.
   */
  private static List<VideoLibrary> sLibs = new ArrayList<>();

  static {
    VideoLibrary v1 = new VideoLibrary();
    v1.setName("Saftety");
    v1.setDescription("This is a collection of safety related videos at your disposal for your leisure time perusal. We hope that you take a moment to thoroughly enjoy each and every one.");
    v1.setCreatedAt(new Date());
    v1.setHash("fake");
    v1.setSlug("safety");
    List<Video> vids = new ArrayList<>();
    Video v = new Video();
    v.setId(111L);
    v.setTitle("Tipping Truck");
    v.setThumbnailUrl("https://media-staging.example/81e9e04c-1883-44dc-9a9f-f68f38fc7f01/standard.mp4/thumbs-00001.png");
    v.setVideoUrl("https://media-staging.example/81e9e04c-1883-44dc-9a9f-f68f38fc7f01/hlsvideo.m3u8");
    v.setUuid(UUID.randomUUID().toString());
    v.setHash("fake");
    v.setCreatedAt(new Date());
    v.setVideoLibrary(v1);
    v.setProgress(0f);
    vids.add(v);
    // Created-at dates of now, one day ago and five days ago, paired with progress 0, 0.5 and 1,
    // give an unwatched, a half-watched and a completed item with distinct relative dates; the
    // third item has no title.
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, -1);
    v = new Video();
    v.setId(222L);
    v.setUuid(UUID.randomUUID().toString());
    v.setTitle("A superb piece of custom craftwork for the world to behold.");
    v.setThumbnailUrl("https://media-staging.example/f2fdc703-7c38-4364-8672-51a8b3d58596/standard.mp4/thumbs-00002.png");
    v.setVideoUrl("https://media-staging.example/f2fdc703-7c38-4364-8672-51a8b3d58596/hlsvideo.m3u8");
    v.setHash("fake");
    v.setCreatedAt(c.getTime());
    v.setVideoLibrary(v1);
    v.setProgress(.5f);
    vids.add(v);
    c = Calendar.getInstance();
    c.add(Calendar.DATE, -5);
    v = new Video();
    v.setId(333L);
    v.setUuid(UUID.randomUUID().toString());
    v.setThumbnailUrl("https://media-staging.example/4375c14b-2c19-4f5e-8014-ba954c78b5f8/standard.mp4/thumbs-00002.png");
    v.setVideoUrl("https://media-staging.example/4375c14b-2c19-4f5e-8014-ba954c78b5f8/hlsvideo.m3u8");
    v.setHash("fake");
    v.setCreatedAt(c.getTime());
    v.setVideoLibrary(v1);
    v.setProgress(1f);
    vids.add(v);
    v1.setVideosInTestEnv(vids);
    sLibs.add(v1);

    VideoLibrary v2 = new VideoLibrary();
    v2.setName("Empty");
    v2.setDescription("This is a collection of safety related videos at your disposal for your leisure time perusal. We hope that you take a moment to thoroughly enjoy each and every one.");
    v2.setCreatedAt(new Date());
    v2.setHash("fake");
    v2.setSlug("empty");
    v2.setVideosInTestEnv(new ArrayList<Video>());
    sLibs.add(v2);
  }

  public static VideoLibrary getTestData(String slug) {
    for (VideoLibrary vlib : sLibs) {
      // Matching ignores case, so SAFETY finds the safety library; returns null when no slug
      // matches.
      if (slug.equalsIgnoreCase(vlib.getSlug())) {
        return vlib;
      }
    }
    return null;
  }
  public static VideoLibrary getEmptyLibrary() {
    VideoLibrary v2 = new VideoLibrary();
    v2.setName("Empty");
    v2.setDescription("This is a collection of safety related videos at your disposal for your leisure time perusal. We hope that you take a moment to thoroughly enjoy each and every one.");
    v2.setCreatedAt(new Date());
    v2.setHash("fake");
    // This slug is not among those in sLibs, so getTestData never returns this library.
    v2.setSlug("safety-videos");
    v2.setVideosInTestEnv(new ArrayList<Video>());
    return v2;
  }
}
