/*
 * Holds the config server's answer; Gson fills the fields by name because there are no setters. A
 * key missing from the JSON leaves an int at 0 and a string at null.
 */
package com.talnono.bean;

/**
 * The config server's answer, read by Gson: {"data": {...}}.
 */
public class ConfigBean {

    /**
     * Stays null when the answer has no data key, and getData then returns null.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * close, open and sharecount are ints, while the alert flags are strings compared with "1".
     * Gson also reads a quoted number such as '1' into an int field, which the tests rely on.
     */
    public static class DataBean {
        private int     close;         // 1 停用APP
        private int     open;          // 0 不需要分享
        private int     sharecount;    // 需要分享次数
        private String  isalert;       // "1" 显示公告
        private String  isalertcancel; // "1" 公告可取消
        private String  alertcontent;
        private String  groupQQ;
        private String  csQQ;
        private String  sharecontent;
        private String  homeurl;
        private String  notice;
        private String  adimages;
        private String  adurl;

        public int getClose() { return close; }
        public int getOpen() { return open; }
        public int getSharecount() { return sharecount; }
        public String getIsalert() { return isalert; }
        public String getIsalertcancel() { return isalertcancel; }
        public String getAlertcontent() { return alertcontent; }
        public String getGroupQQ() { return groupQQ; }
        public String getCsQQ() { return csQQ; }
        public String getSharecontent() { return sharecontent; }
        public String getHomeurl() { return homeurl; }
        public String getNotice() { return notice; }
        public String getAdimages() { return adimages; }
        public String getAdurl() { return adurl; }
    }
}
