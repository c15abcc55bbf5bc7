/*
 * Records which usage page was shown, turning a page constant into a name.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class ShowUsageAnalyticsEvent extends AbstractAnalyticsEvent {

    /**
     * Page constants passed to the constructor; only these four have names.
     */
    public static final int USAGE_MAIN_PAGE = 0;
    public static final int USAGE_SEND_FILE_PAGE = 1;
    public static final int USAGE_TYPE_RECEIVE_FILE_PAGE = 2;
    public static final int USAGE_TYPE_PROJECTION_PAGE = 3;

    public ShowUsageAnalyticsEvent(String uuid, int page) {
        super(uuid, UniteLAVIEAnalytics.Event.SHOW_USAGE);
        addParams(page);
    }

    private void addParams(int page) {
        String value;
        switch (page) {
            case USAGE_SEND_FILE_PAGE:
                value = "send_file";
                break;
            case USAGE_TYPE_RECEIVE_FILE_PAGE:
                value = "receive_file";
                break;
            case USAGE_TYPE_PROJECTION_PAGE:
                value = "projection";
                break;
            // USAGE_MAIN_PAGE and any unknown number both land here, so for example page 7 is
            // logged as "usage_main".
            default:
                value = "usage_main";
                break;
        }
        this.putString(UniteLAVIEAnalytics.Param.SELECT_USAGE_PAGE, value);
    }
}
