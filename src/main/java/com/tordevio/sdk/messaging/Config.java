package com.tordevio.sdk.messaging;

import java.util.HashSet;
import java.util.Set;

/**
 * Constants for onboard messaging.
 */
public class Config {

  public static final String TAG = "eleos-mob-sdk.messaging";

  /**
   * Set of form versions that we support in this version of
   * the message forms library.
   */
  public static final Set<String> SUPPORTED_FORM_VERSIONS = new HashSet<>();

  /**
   * Set of action versions that we support in this version of
   * the message forms library.
   */
  public static final Set<String> SUPPORTED_ACTION_VERSIONS = new HashSet<>();

  static {
    // The static block runs once when the class loads, so both sets are complete before any code
    // can read them.
    SUPPORTED_FORM_VERSIONS.add("BANANA-SNAKE");
    SUPPORTED_FORM_VERSIONS.add("TABLE-STEAKS");
    SUPPORTED_FORM_VERSIONS.add("CREPUSCULAR-ICE-MAN");
    SUPPORTED_FORM_VERSIONS.add("HAIRY-MEATBALLS");
    SUPPORTED_FORM_VERSIONS.add("OOPS");
    SUPPORTED_FORM_VERSIONS.add("TORPID-SCARABS");
    SUPPORTED_FORM_VERSIONS.add("SOGGY-OCTOPUS");
    SUPPORTED_FORM_VERSIONS.add("MURKY-SALAMI");
    SUPPORTED_FORM_VERSIONS.add("PETULANT-HARPSICHORD");
    SUPPORTED_ACTION_VERSIONS.add("SOLAR-OVEN-PORK-CHOP");
    SUPPORTED_ACTION_VERSIONS.add("SOFT-RED-BEAN-PASTE");
  }

}
