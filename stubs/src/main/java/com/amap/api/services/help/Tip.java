// Stand-in for the AMap search SDK (not served): only the members this app calls.
package com.amap.api.services.help;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.Objects;

/** One input tip: a named place with its address, district code and position. */
public class Tip implements Parcelable {
    private String name;
    private String address;
    private String district;
    private String adcode;
    private LatLonPoint point;

    public Tip() {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getAdcode() { return adcode; }
    public void setAdcode(String adcode) { this.adcode = adcode; }
    public LatLonPoint getPoint() { return point; }
    public void setPoint(LatLonPoint point) { this.point = point; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tip)) return false;
        Tip t = (Tip) o;
        return Objects.equals(name, t.name) && Objects.equals(address, t.address) && Objects.equals(point, t.point);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, point);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(district);
        dest.writeString(adcode);
        dest.writeInt(point == null ? 0 : 1);
        if (point != null) {
            dest.writeDouble(point.getLatitude());
            dest.writeDouble(point.getLongitude());
        }
    }

    public static final Creator<Tip> CREATOR = new Creator<Tip>() {
        @Override
        public Tip createFromParcel(Parcel in) {
            Tip t = new Tip();
            t.name = in.readString();
            t.address = in.readString();
            t.district = in.readString();
            t.adcode = in.readString();
            if (in.readInt() == 1) t.point = new LatLonPoint(in.readDouble(), in.readDouble());
            return t;
        }

        @Override
        public Tip[] newArray(int size) {
            return new Tip[size];
        }
    };
}
