// Stand-in for Baidu's location SDK options (not served by any registry): the fix comes from the
// device as it is, so the options are taken and not used.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setIsNeedAddress(boolean needAddress) {
    }
}
