/*
 * Public-field holder for a user-info reply: a code, an info message and a Data profile record.
 */
package com.solvolio.health.Doc;

public class UserInfoBean {
    public int code;
    public String info;
    public Data datas;
    /**
     * Non-static, so each Data instance needs an enclosing UserInfoBean.
     */
    public class Data{
        public String avatar;
        public int area_id_city;
        public int area_id_province;
        public int gender_id;
        public String nick_name;
        public String area_name_city;
        public String area_name_province;
        public String gender_name;
        public boolean is_v;
        public int v_status;
    }
}
