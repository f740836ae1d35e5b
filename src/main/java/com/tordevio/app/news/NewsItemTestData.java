/*
 * Builds a fixed list of three NewsItem objects, so news views can be exercised without a server.
 * Each call creates new objects, and their created dates are computed from the current clock, so
 * two calls never share instances. The int overload returns one item by its 1-based position.
 */
package com.tordevio.app.news;

import com.tordevio.sdk.messaging.forms.NewsItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsItemTestData {

    public static List<NewsItem> getTestData() {
        List<NewsItem> testData = new ArrayList<NewsItem>();

        // Item 1 is dated one day ago, item 2 now and item 3 five days ago, which gives
        // DatePresenter a spread of dates to format.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);

        NewsItem newsItem = new NewsItem();
        newsItem.setId(1L);
        newsItem.setTitle("Truck Tipping Over");
        // The body mixes HTML tags with an email address, giving the details view's Html.fromHtml
        // and linkify step something to process.
        newsItem.setBody("Raw dashcam of a dangerous curve.<p/>Watch as the drive tries to reduce speed and <i>recover</i> despite the harrowing conditions.  Think PACE: tire (p)ressure, (a)rtifically flavored soda, no (c)ream soda, (e)ntropy.<p/>Let us add an email her for testing: test.user@mail.example. How is that?");
        newsItem.setSummary("Raw dashcam of a dangerous curve.  Watch as the drive tries to reduce speed and recover despite the harrowing conditions.");
        newsItem.setThumbnailUrl("https://media-staging.example/81e9e04c-1883-44dc-9a9f-f68f38fc7f01/standard.mp4/thumbs-00001.png");
        newsItem.setVideoUrl("https://media-staging.example/81e9e04c-1883-44dc-9a9f-f68f38fc7f01/hlsvideo.m3u8");
        newsItem.setCreatedAt(cal.getTime());
        testData.add(newsItem);

        NewsItem newsItem2 = new NewsItem();
        newsItem2.setId(2L);
        newsItem2.setTitle("YO DRIVERS");
        newsItem2.setBody("This is a bit longer <b>version</b> of the message of the day.<p/>  I am wondering how a guy knows that there is a message of the day because he doesn't go to the main screen each day.<br/>Line break here. Let us add a url here for testing: http://www.google.com.  How is that?");
        newsItem2.setSummary("This is a bit longer version of the message of the day.");
        newsItem2.setCreatedAt(new Date());
        // Only item 2 has a read time. It therefore renders at normal weight, while items 1 and 3
        // show bold in LIST and DASHBOARD views.
        newsItem2.setReadAt(new Date());
        testData.add(newsItem2);

        Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.DAY_OF_MONTH, -5);

        NewsItem newsItem3 = new NewsItem();
        newsItem3.setId(3L);
        newsItem3.setTitle("10-4 Good Buddy");
        newsItem3.setBody("This is a bit longer version of the message of the day.  I am wondering how a guy knows that there is a message of the day because he doesn't go to the main screen each day. Let us add a phone number here for testing: 555-555-0100.  How is that?");
        newsItem3.setSummary("This is a bit longer version of the message of the day.");
        newsItem3.setCreatedAt(cal2.getTime());
        testData.add(newsItem3);

        return testData;
    }

    public static NewsItem getTestData(int item) {
        // Positions are 1-based: item 1 returns index 0, and 0 or any value above 3 throws
        // IndexOutOfBoundsException. The whole list is rebuilt on every call.
        return getTestData().get(item - 1);

    }
}
