// Stand-in for the mobile ads SDK's load error (see AdView).
package com.google.android.gms.ads;

public class LoadAdError {
}
