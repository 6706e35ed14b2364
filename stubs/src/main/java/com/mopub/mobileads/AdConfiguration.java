// Stand-in for the mediation SDK's ad configuration: the host hands it in through localExtras.
package com.mopub.mobileads;

public class AdConfiguration {
}
