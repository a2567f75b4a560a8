/*
 * Normalises phone numbers to E.164 with libphonenumber, using a region code to read numbers
 * written in national form.
 */
package com.brivelor.sync.utils;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneUtils {
    /**
     * Formats a phone number as E.164 using the given region; numbers already
     * starting with '+' or unparsable numbers are returned unchanged.
     **/
    public static String normalisePhoneNumber(String country,
                                              String phoneNumber) {
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(phoneNumber) || phoneNumber.startsWith("+")) {
            return phoneNumber;
        } else {
            try {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                // Upper-cased because libphonenumber region codes are upper-case, so "us" works
                // like "US". For example, "2025550100" with "us" becomes "+12025550100". A parse
                // failure leaves the input unchanged.
                country = country.toUpperCase();
                Phonenumber.PhoneNumber normaliseNumber = phoneNumberUtil.parse(phoneNumber, country);
                phoneNumber = phoneNumberUtil.format(normaliseNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
            }
            return phoneNumber;
        }
    }
}
