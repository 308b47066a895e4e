// Stand-in for the Google Mobile Ads SDK's AdRequest and its Builder. Nothing reads the request.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {

	public static final int GENDER_MALE = 1;

	public static class Builder {

		public Builder setGender(int gender) {
			return this;
		}

		public Builder setBirthday(Date birthday) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
