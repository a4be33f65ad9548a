/*
 * Holds a technician's profile data. Jackson annotations bind each field to a JSON key, and the
 * photo is kept as a Base64 string that can be converted to and from a Bitmap. ProfileMannager's
 * register writes the string fields, licence id and encoded photo to the profile table, and reads
 * them back through the six-string constructor and the setters.
 */
package com.melverel.xekele.tecnicos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melverel.xekele.util.Base64;

import java.io.ByteArrayOutputStream;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Tecnico {
	
	private static final String TAG = "Tecnico";
	
	@JsonProperty(value="id_usuario")
	private String userId;
	
	@JsonProperty(value="id_cliente")
	private String clientId;
	
	@JsonProperty(value="username")
	private String userName;

	@JsonProperty(value="nombre")
	private String firstName;

	@JsonProperty(value="apellido1")
	private String lastName1;
	
	@JsonProperty(value="apellido2")
	private String lastName2;
	
	@JsonProperty(value="numero")
	private String phone;	
	
	@JsonProperty(value="email")
	private String email;
	
	@JsonProperty(value="foto")
	private String photo;
	
	@JsonProperty(value="id_licencia")
	private int licenceId;
	
	@JsonProperty(value="id_perfil")
	private String profileId;
	
	@JsonProperty(value="imei")
	private String imei;
	
	
	/**
	 * Text fields start empty and licenceId starts at 1; userId, clientId, profileId and imei stay
	 * null until set.
	 */
	public Tecnico(){
		this.userName = "";
		this.firstName = "";
		this.lastName1 = "";
		this.lastName2 = "";
		this.phone = "";
		this.email = "";
		this.photo = "";
		this.licenceId = 1;
	}
	
	public Tecnico(String userName, String first_name, String last_name_1, String last_name_2, String phone, String email){
		this.userName = userName;
		this.firstName = first_name;
		this.lastName1 = last_name_1;
		this.lastName2 = last_name_2;
		this.phone = phone;
		this.email = email;
		this.photo = "";
		this.licenceId = 1;
	}
	
	/**
	 * Returns the stored Base64 text as it is, which is what gets written to the database.
	 */
	public String getEncodePhoto() {
		return photo;
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName1() {
		return lastName1;
	}

	public String getLastName2() {
		return lastName2;
	}
	
	/**
	 * Joins both last names with one space. A null part appears as the text null, and an empty
	 * lastName2 leaves a trailing space.
	 */
	public String getLastName() {
		return lastName1 + " " + lastName2;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}
	

	/**
	 * Decodes the Base64 photo and builds a Bitmap from the bytes. Returns null when decoding
	 * throws or when BitmapFactory cannot read the bytes as an image.
	 */
	public Bitmap getPhoto() {
		Bitmap bitmap = null;		
		try {
			byte[] bytearray = Base64.decode(this.photo);			
			bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);			
		} catch (Exception e) {
			Log.e(Tecnico.TAG, e.toString());
		}
		return bitmap;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setFirstName(String first_name) {
		this.firstName = first_name;
	}

	public void setLastName1(String lastName_1) {
		this.lastName1 = lastName_1;
	}

	public void setLastName2(String lastName_2) {
		this.lastName2 = lastName_2;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * Compresses the bitmap as PNG, where the quality value has no effect, and stores it as
	 * Base64. On any failure, such as a null bitmap, the error is logged and the previous photo is
	 * kept.
	 */
	@JsonIgnore
	public void setPhoto(Bitmap photo) {
		try {
			ByteArrayOutputStream baos= new ByteArrayOutputStream();					
			photo.compress(Bitmap.CompressFormat.PNG,100, baos);			
			byte [] bytearray = baos.toByteArray();	
			String encode_image = Base64.encodeBytes(bytearray);			
			this.photo = encode_image;			
		} catch (Exception e) {			
			Log.e(Tecnico.TAG, e.toString());
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getLicenceId() {
		return licenceId;
	}

	public void setLicenceId(int licendeId) {
		this.licenceId = licendeId;
	}
	
	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
}
