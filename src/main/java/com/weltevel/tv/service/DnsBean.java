/*
 * Holds one DNS choice, a display name plus primary and secondary server addresses, passed between
 * the activity and service as JSON strings.
 */
package com.weltevel.tv.service;

import com.google.gson.annotations.SerializedName;

public class DnsBean {

    @SerializedName("dnsName")
    public String dnsName;

    @SerializedName("dnsIp")
    public String dnsIp;

    @SerializedName("dnsIp1")
    public String dnsIp1;

    public DnsBean() {
    }

    public DnsBean(String dnsName, String dnsIp, String dnsIp1) {
        this.dnsName = dnsName;
        this.dnsIp = dnsIp;
        this.dnsIp1 = dnsIp1;
    }

}
