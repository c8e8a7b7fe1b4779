// Stand-in for the ad SDK's view: OnlyTopService only declares a field of this type.
package com.google.ads;

public class AdView {
}
