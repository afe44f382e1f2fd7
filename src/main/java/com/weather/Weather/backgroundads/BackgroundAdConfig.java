/*
 * Parses a background-ad config JSON string into campaigns, each holding a list of images keyed by
 * a condition code and an id, then answers lookups that return ImageData snapshots. The
 * constructor builds every Campaign and CampaignImage, then runs validate, which rejects empty ids
 * and inverted date or time ranges unless the top-level errors string is non-empty. Callers must
 * call getErrors before getImageData or findImageData, and the errors string must be empty, or
 * those lookups throw IllegalStateException. Lookups walk campaigns in JSON order and images in
 * array order, so the first match wins.
 */
package com.weather.Weather.backgroundads;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.weather.Weather.dfpp.ads.TwcCfgAds;
import com.weather.dal.util.DeviceUtils;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This is a util class to parse the background ad config json, and builds up a POJO
 *
 */
public final class BackgroundAdConfig {

    private static final String TAG = "BackgroundAdConfig";
    private static final boolean LOG_ADMOB = TwcCfgAds.LOG_ADMOB;

    /**
     * Pattern sdf uses to parse campaign startDate and endDate: a four-digit year, then month,
     * day, 24-hour hour, minute and second, with no separators.
     */
    private static final String KEY_TRUE_FORMAT = "yyyyMMddHHmmss";
    /**
     * Used only by CampaignImage.toString to print image start and end times through Android's
     * DateFormat.
     */
    private static final String KEY_NOW_FORMAT = "MMM/dd/yy h:mmaa";
    private static final String KEY_CAMPAIGNS = "campaigns";
    private static final String KEY_CAMPAIGN_ID = "campaignId";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_AD= "ad";
    private static final String KEY_IMAGES = "images";
    private static final String KEY_ID = "id";
    private static final String KEY_START_TIME = "startTime";
    private static final String KEY_END_TIME = "endTime";
    private static final String KEY_CND = "cnd";
    private static final String KEY_IMAGE_URL_SMALL = "imageUrlSm";
    private static final String KEY_IMAGE_URL_MEDIUM = "imageUrlMe";
    private static final String KEY_IMAGE_URL_LARGE = "imageUrlLg";
    private static final String KEY_ON_CLICK_URL = "onClickUrl";
    private static final String KEY_BEACON_URL = "beaconUrl";
    private static final String KEY_ERRORS = "errors";

    /**
     * Built in the JSON constructor before any Campaign, because Campaign reads it while parsing
     * dates; null in an error config.
     */
    private final SimpleDateFormat sdf;
    private final ArrayList<Campaign> campaigns;
    private final String errors;
    /**
     * Set true by every getErrors call, and the lookups require it. The JSON constructor sets it
     * back to false after validate, because validate itself calls getErrors.
     */
    private boolean wasErrorsChecked;

    /**
     * Non-static, so its constructor can parse dates with the outer sdf; one is built for each
     * element of the campaigns array.
     */
    private final class Campaign {
        private final String campaignId;
        private final Date startDate;
        private final Date endDate;
        private final String locale;
        private final boolean isAd;
        private final ArrayList<CampaignImage> imageList;

        @Override
        public String toString() {
            return "Campaign: { campaignId=" + campaignId +
                    ", startDate=" + startDate +
                    ", endDate=" + endDate +
                    ", locale=" + locale +
                    ", isAd="+ isAd+
                    ", imageList=" + imageList + " }";
        }

        /**
         * Throws JSONException when campaignId, startDate, endDate, locale or images is missing,
         * and ParseException when a date doesn't fit the pattern; either one aborts the whole
         * config.
         */
        private Campaign(final JSONObject campaignObject) throws JSONException, ParseException, URISyntaxException {
            campaignId = campaignObject.getString(KEY_CAMPAIGN_ID);
            startDate = sdf.parse(campaignObject.getString(KEY_START_DATE));
            endDate = sdf.parse(campaignObject.getString(KEY_END_DATE));
            locale = campaignObject.getString(KEY_LOCALE);

            final String adValue = campaignObject.optString(KEY_AD);

            // Only the exact string "y" marks an ad campaign; a missing key makes optString return
            // an empty string, so isAd is false, as it is for "Y" or "yes".
            isAd = "y".equals(adValue);

            imageList = new ArrayList<>();
            // An empty images array is accepted and leaves the campaign with no images, so no
            // lookup can ever match it.
            final JSONArray images = campaignObject.getJSONArray(KEY_IMAGES);
            for (int j = 0; j < images.length(); j++ ) {
                final JSONObject jimage = images.getJSONObject(j);
                final CampaignImage image = new CampaignImage(jimage, this);
                imageList.add(image);
            }
            imageList.trimToSize();
        }
    }

    /**
     * Static, so it keeps its owning Campaign in parentCampaign for the date check and for the
     * campaign fields copied into ImageData.
     */
    private static final class CampaignImage {

        private final String onClickUri;
        private final String beaconUri;
        private final String imageUriSmall;
        private final String imageUriMedium;
        private final String imageUriLarge;

        private final String imageId;
        private final String cnd;
        private final Campaign parentCampaign;
        private final Calendar startTimeCalendar;
        private final Calendar endTimeCalendar;

        @Override
        public String toString() {
            return "CampaignImage: { imageId=" + imageId +
                    ", cnd=" + cnd +
                    ", startTime=" + DateFormat.format(KEY_NOW_FORMAT, startTimeCalendar) +
                    ", endTime=" + DateFormat.format(KEY_NOW_FORMAT, endTimeCalendar) +
                    ", parentCampaign.campaignId=" + parentCampaign.campaignId + " }";
        }

        private CampaignImage(final JSONObject object, final Campaign parentCampaign)
                throws JSONException, URISyntaxException, ParseException {
            // Click and beacon URLs are optional and become empty strings when absent; the three
            // image URLs, id, cnd, startTime and endTime are required and throw JSONException if
            // missing.
            onClickUri = object.optString(KEY_ON_CLICK_URL);
            beaconUri = object.optString(KEY_BEACON_URL);
            imageUriSmall =  object.getString(KEY_IMAGE_URL_SMALL);
            imageUriMedium =  object.getString(KEY_IMAGE_URL_MEDIUM);
            imageUriLarge = object.getString(KEY_IMAGE_URL_LARGE);
            imageId = object.getString(KEY_ID);
            cnd = object.getString(KEY_CND);

            this.parentCampaign = parentCampaign;

            final String startTime = object.getString(KEY_START_TIME);
            final String endTime = object.getString(KEY_END_TIME);
            startTimeCalendar = buildCalendar(startTime);
            endTimeCalendar = buildCalendar(endTime);
        }

        // time is expected as "HHmmss"
        private Calendar buildCalendar(final String time) {
            // Reads the first six characters as two-digit hour, minute and second, so "093000"
            // gives 9:30:00; a shorter string throws StringIndexOutOfBoundsException and
            // non-digits throw NumberFormatException, both unchecked and escaping the config
            // constructor.
            final int hour = Integer.parseInt(time.substring(0, 2));
            final int min = Integer.parseInt(time.substring(2, 4));
            final int sec = Integer.parseInt(time.substring(4, 6));
            // Only the time of day is set, so the date and milliseconds are those of the moment of
            // parsing; isWithinTimeRange later moves the date.
            final GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, sec);
            return calendar;
        }

        /**
         * Check if the current time of day falls between this image's start and end times
         * (the stored calendars are moved to today's date first)
         *
         * @return boolean if to consider it a "valid" source of a campaign's image
         */
        public boolean isWithinTimeRange() {
            boolean inRange = true;

            // The stored calendars are changed in place here, so the shift to the current date
            // persists on the image across calls.
            final GregorianCalendar now = new GregorianCalendar();
            if (startTimeCalendar.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                startTimeCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                startTimeCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
                startTimeCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
            }
            if (endTimeCalendar.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                endTimeCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                endTimeCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
                endTimeCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
            }

            // Both comparisons are strict, so a window of 060000 to 180000 accepts noon but
            // rejects any time before 6:00 or after 18:00.
            inRange = inRange && now.after(startTimeCalendar);
            inRange = inRange && now.before(endTimeCalendar);

            return inRange;
        }

        /**
         * Check if now falls between the parent campaign's start and end dates
         *
         * @return boolean if to consider it a "valid" source of a campaign's image
         */
        public boolean isWithinDateRange() {
            boolean inRange = true;
            
            // Uses the parent campaign's dates, so every image in one campaign shares the same
            // date window, with both ends exclusive.
            final Date now = new Date();
            inRange = inRange && now.after(parentCampaign.startDate);
            inRange = inRange && now.before(parentCampaign.endDate);
            
            return inRange;
        }
    }

    @Override
    public String toString() {
        return "BackgroundAdConfig: { campaigns=" + campaigns +
                ", errors=" + this.errors +
                ", sdf=" + sdf +
                ", wasErrorsChecked=" + wasErrorsChecked + " }";
    }

    /**
     * Throws NullPointerException on null json, JSONException when errors or campaigns is missing
     * or a campaign is malformed, and IllegalArgumentException from validate; in each case no
     * object is returned.
     */
    private BackgroundAdConfig(final String json) throws JSONException, ParseException, URISyntaxException {
        Preconditions.checkNotNull(json);
        sdf = new SimpleDateFormat(KEY_TRUE_FORMAT, Locale.US);
        campaigns = new ArrayList<>();

        final JSONObject topLevel = new JSONObject(json);
        // Required even when empty; a non-empty value makes validate skip its checks and makes the
        // lookups fail their state checks.
        errors = topLevel.getString(KEY_ERRORS);

        final JSONArray campaignArray = topLevel.getJSONArray(KEY_CAMPAIGNS);
        for (int i = 0; i < campaignArray.length(); i++) {
            final JSONObject jcampaign = campaignArray.getJSONObject(i);
            final Campaign campaign = new Campaign(jcampaign);
            campaigns.add(campaign);
        }

        campaigns.trimToSize();
        // validate reads errors through getErrors, which sets wasErrorsChecked, so the flag is
        // cleared on the next line to make callers check errors themselves.
        validate();
        wasErrorsChecked = false;
    }

    /**
     * Holds only the given error string; sdf and campaigns stay null.
     */
    private BackgroundAdConfig(final String errorString, final boolean isErrorConfig) {
        sdf = null;
        campaigns = null;
        errors = errorString;
        wasErrorsChecked = false;
    }

    private void validate() throws IllegalArgumentException {
        // Checks run only when errors is empty; a config that reports errors keeps whatever
        // campaigns it parsed without them.
        if (TextUtils.isEmpty(getErrors())) {
            for (final Campaign c : campaigns) {
                if (c.campaignId.length() == 0) {
                    throw new IllegalArgumentException("Bad CampaignId " + c.campaignId);
                }
                // Equal dates fail too, because the start must be strictly before the end.
                if (!c.startDate.before(c.endDate)) {
                    throw new IllegalArgumentException("StartDate should be before EndDate ; startDate " +
                            c.startDate + ", endDate " + c.endDate);
                }
                for (CampaignImage image : c.imageList) {
                    if (image.imageId.length() == 0) {
                        throw new IllegalArgumentException("Bad ImageId " + image.imageId);
                    }
                    // Both calendars are built moments apart on the parse-time date, so a window
                    // that crosses midnight, such as 220000 to 020000, fails here.
                    if (!image.startTimeCalendar.before(image.endTimeCalendar)) {
                        throw new IllegalArgumentException("StartTime should be before EndTime; startTime " +
                                image.startTimeCalendar.getTime() + ", endTime " + image.endTimeCalendar.getTime());
                    }
                }
            }
        }
    }

   /**
     * Finds the first image with the given cnd that is within its time and date range
     * <p>
     * campaigns whose locale doesn't match the device's locale are skipped
     *
     * @return CampaignImage representing the image found, else null
     * @param cnd
     * @param omitAdCampaigns
     */
    private CampaignImage findImageFromCondition(final String cnd, final boolean omitAdCampaigns) {
        if (LOG_ADMOB) {
            Log.d(TAG, "back2- findImageFromCondition cnd=" + cnd + ", omitAdCampaigns=" + omitAdCampaigns);
        }
        
        CampaignImage image;
        for (final Campaign c : campaigns) {
            // Filters run in this order: ad campaigns when omitted, then locale, then for each
            // image its cnd, time window and date window; the first image that passes all of them
            // is returned.
            if (omitAdCampaigns && c.isAd) {
                continue;
            }

            //TODO: should we allow for a campaign locale which doesn't match a given machine's locale?
            final boolean campaignLocaleMatchesDevice =  DeviceUtils.checkLocale(c.locale);

            if (!campaignLocaleMatchesDevice) {
                continue;
            }

            for (final CampaignImage ci : c.imageList) {
                if (!ci.cnd.equals(cnd)) {
                    continue;
                }
                // isWithinTimeRange runs before the date check and shifts the stored calendars, so
                // images in campaigns outside their dates are still updated.
                if (!ci.isWithinTimeRange()) {
                    continue;
                }
                if (!ci.isWithinDateRange()) {
                    continue;
                }
                //return the first matching image
                image = ci;
                if (LOG_ADMOB) {
                    Log.d(TAG, "back2- findImageFromCondition image=" + image);
                }
                return image;
            }
        }

        // Logged whatever LOG_ADMOB is set to, unlike the log on the success path.
        Log.i(TAG, "back2- findImageFromCondition no image found");
        image = null;
        return image;
    }

    /**
     * Finds the image with the given imageId
     *
     * @return CampaignImage representing the image found, else null
     * @param imageId
     * @param omitAdCampaigns
     */
    private CampaignImage findImageFromId(final String imageId, final boolean omitAdCampaigns) {
        //note: this method supports not checking the date/time constraints of a given ad -- be aware of this when using it
        CampaignImage image;

        // Matches on id alone, ignoring locale, cnd, time and date; if an id appears more than
        // once, the first in JSON order wins.
        for (final Campaign c : campaigns) {
            if (omitAdCampaigns && c.isAd) {
                continue;
            }
            for (final CampaignImage ci : c.imageList) {
                if (ci.imageId.equals(imageId)) {
                    image = ci;
                    return image;
                }
            }
        }

        Log.i(TAG, "back2- findImageFromId no image found");
        image = null;
        return image;
    }

    /**
     * Serves as a constructor wrapper for the private constructor
     * @param json (see the constructor above)
     *
     * @return BackgroundAdConfig (see the constructor above)
     * @throws URISyntaxException
     * @throws ParseException
     * @throws JSONException
     */
    public static BackgroundAdConfig createBackgroundAdConfig(final String json) throws JSONException, ParseException, URISyntaxException {
        /** This serves as a way to create an object that has top level errors **/
        return new BackgroundAdConfig(json);
    }

    /**
     * Serves as a constructor wrapper for the simple private constructor
     * @param errorString the errors this config reports
     *
     * @return BackgroundAdConfig (see the constructor above)
     */
    public static BackgroundAdConfig createErrorBackgroundAdConfig(final String errorString) {
        /** This serves as a way to create an object that will be used only for flagging its error-ness **/
        return new BackgroundAdConfig(errorString, true);
    }

    /**
     * @return
     *      json errors retrieved from the config
     */
    @Nonnull
    public String getErrors() {
        // Each call marks errors as checked, which getImageData and findImageData require before
        // they run.
        wasErrorsChecked = true;
        return errors;
    }


    /** Looks up an image by id, without checking its date/time constraints. **/
    @CheckForNull
    public ImageData getImageData(final String imageId, final boolean omitAdCampaigns) {
        if (LOG_ADMOB) {
            Log.d(TAG, "back2- getImageData imageId=" + imageId + ", omitAdCampaigns=" + omitAdCampaigns);
        }
        
        // Throws IllegalStateException unless getErrors has been called since construction and the
        // config reported no errors.
        Preconditions.checkState(wasErrorsChecked);
        Preconditions.checkState(errors.length() == 0);

        ImageData ret = null;

        // Null when no campaign left after the ad filter has this id; otherwise the parent
        // campaign's fields are copied next to the image's own.
        final CampaignImage image = findImageFromId(imageId, omitAdCampaigns);
        if (image != null) {
            ret = new ImageData(
                    image.parentCampaign.campaignId,
                    imageId,
                    image.imageUriSmall,
                    image.imageUriMedium,
                    image.imageUriLarge,
                    image.onClickUri,
                    image.beaconUri,
                    image.parentCampaign.startDate,
                    image.parentCampaign.endDate,
                    image.parentCampaign.locale,
                    image.parentCampaign.isAd);
        }


        if (LOG_ADMOB) {
            Log.d(TAG, "back2- getImageData ret=" + ret);
        }
        return ret;
    }

    /** Finds an image for the given cnd that is currently within its date and time range. **/
    @CheckForNull
    public ImageData findImageData(final String cnd, final boolean omitAdCampaigns) {
        if (LOG_ADMOB) {
            Log.d(TAG, "back2- findImageData cnd=" + cnd + ", omitAdCampaigns=" + omitAdCampaigns);
        }
        
        Preconditions.checkState(wasErrorsChecked);
        Preconditions.checkState(errors.length() == 0);

        final ImageData ret;

        // Null when nothing matches cnd, locale and both ranges at this moment; the result depends
        // on the current clock, so two calls can differ.
        final CampaignImage image = findImageFromCondition(cnd, omitAdCampaigns);
        if (image != null) {
            ret = new ImageData(
                    image.parentCampaign.campaignId,
                    image.imageId,
                    image.imageUriSmall,
                    image.imageUriMedium,
                    image.imageUriLarge,
                    image.onClickUri,
                    image.beaconUri,
                    image.parentCampaign.startDate,
                    image.parentCampaign.endDate,
                    image.parentCampaign.locale,
                    image.parentCampaign.isAd);
        }
        else {
            ret = null;
        }

        if (LOG_ADMOB) {
            Log.d(TAG, "back2- findImageData ret=" + ret);
        }
        return ret;
    }

    @Nonnull
    public ArrayList<String> getIdList() {
        // Collects every image id in campaign order, including ad campaigns and out-of-range
        // images, and keeps duplicates; it needs neither the errors check nor validation.
        final ArrayList<String> idList = new ArrayList<>();
        for (Campaign c : campaigns) {
            for (CampaignImage ci : c.imageList) {
                idList.add(ci.imageId);
            }
        }
        idList.trimToSize();
        return idList;
    }

    /**
     * Snapshot handed to callers so the private campaign and image classes stay hidden; dates are
     * copied on the way in and on the way out, so callers can't change them.
     */
    public static final class ImageData {
        private final String campaignId;
        private final String imageId;
        private final String imageUriSmall;
        private final String imageUriMedium;
        private final String imageUriLarge;
        private final String onClickUri;
        private final String beaconUri;
        private final Date campaignStartDate;
        private final Date campaignEndDate;
        private final String campaignLocale;
        private final boolean campaignIsAd;

        @Override
        public String toString() {
            return "ImageData: { cmpId=" + campaignId +
                               ", imgId=" + imageId +
                               ", isAd=" + campaignIsAd +
                               ", cmpLocale=" + campaignLocale + " }";
        }
        
        public ImageData(final String campaignId, final String imageId, final String imageUriSmall, final String imageUriMedium,
                         final String imageUriLarge, final String onClickUri, final String beaconUri,
                         final Date startDate, final Date endDate, final String locale, final boolean isAd) {

            this.campaignId = campaignId;
            this.imageId = imageId;
            this.imageUriSmall = imageUriSmall;
            this.imageUriMedium = imageUriMedium;
            this.imageUriLarge = imageUriLarge;
            this.onClickUri =  onClickUri;
            this.beaconUri = beaconUri;
            // Copied so that later changes to the caller's Date don't reach this object;
            // getStartDate and getEndDate copy again on the way out.
            campaignStartDate = new Date(startDate.getTime());
            campaignEndDate = new Date(endDate.getTime());
            campaignLocale = locale;
            campaignIsAd = isAd;
        }

        @Nonnull
        public String getCampaignId() {
            return campaignId;
        }

        @Nonnull
        public String getImageId() {
            return imageId;
        }

        @Nonnull
        public String getImageUriSmall() {
            return imageUriSmall;
        }

        @Nonnull
        public String getImageUriMedium() {
            return imageUriMedium;
        }

        @Nonnull
        public String getImageUriLarge() {
            return imageUriLarge;
        }

        @Nonnull
        public String getOnClickUri() {
            return onClickUri;
        }

        /**
         * When built by BackgroundAdConfig this is an empty string, not null, if the JSON omitted
         * beaconUrl.
         */
        @CheckForNull
        public String getBeaconUri() {
            return beaconUri;
        }

        @Nonnull
        public Date getStartDate() {
            return new Date(campaignStartDate.getTime());
        }

        @Nonnull
        public Date getEndDate() {
            return new Date(campaignEndDate.getTime());
        }

        @Nonnull
        public String getLocale() {
            return campaignLocale;
        }

        public boolean isAd() { return campaignIsAd; }
    }
}
