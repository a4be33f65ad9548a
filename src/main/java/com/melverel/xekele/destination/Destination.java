/*
 * A value object for one destination. Jackson maps it to and from the annotated JSON keys, and
 * Android passes it between components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order with the same types, because a Parcel
 * carries no field names.
 */
package com.melverel.xekele.destination;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A site the technician visits. The JSON keys are those of request/UpdateDestinationRequest.
 */
public class Destination implements Parcelable {

	/**
	 * This field has no JsonProperty, so Jackson uses the public field name imei as its key.
	 */
	public String imei;
	@JsonProperty("id_sitio")
	public String id;
	@JsonProperty("codigo_sitio")
	public String code;
	@JsonProperty("nombre_sitio")
	public String name;
	@JsonProperty("direccion")
	public String address;
	@JsonProperty("ciudad")
	public String city;
	@JsonProperty("estado")
	public String state;
	@JsonProperty("pais")
	public String country;
	@JsonProperty("codigo_postal")
	public String postalZip;
	@JsonProperty("uso_horario")
	public int timeZone;
	@JsonProperty("latitud")
	public double latitude;
	@JsonProperty("longitud")
	public double longitude;
	@JsonProperty("fecha_creacion")
	public String date;
	@JsonProperty("company_code")
	public String companyCode;

	public Destination() {
	}

	/**
	 * The reads must follow writeToParcel exactly. A new field must be added at the same position
	 * in both methods, or every later field is read from the wrong bytes.
	 */
	private Destination(Parcel in) {
		imei = in.readString();
		id = in.readString();
		code = in.readString();
		name = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		country = in.readString();
		postalZip = in.readString();
		timeZone = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		date = in.readString();
		companyCode = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(imei);
		out.writeString(id);
		out.writeString(code);
		out.writeString(name);
		out.writeString(address);
		out.writeString(city);
		out.writeString(state);
		out.writeString(country);
		out.writeString(postalZip);
		out.writeInt(timeZone);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(date);
		out.writeString(companyCode);
	}

	/**
	 * Android looks up this static field by name to rebuild Destination objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>() {
		public Destination createFromParcel(Parcel in) {
			return new Destination(in);
		}

		public Destination[] newArray(int size) {
			return new Destination[size];
		}
	};
}
