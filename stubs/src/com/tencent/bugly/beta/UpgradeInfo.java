// Stand-in for Tencent Bugly's upgrade description (com.tencent.bugly.beta.UpgradeInfo).
package com.tencent.bugly.beta;

public class UpgradeInfo {
    public String title = "";
    public String versionName = "";
    public String newFeature = "";
    public long publishTime;
    public int upgradeType;
}
