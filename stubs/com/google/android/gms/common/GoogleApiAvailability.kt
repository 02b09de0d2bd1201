// Stand-in for Play services' GoogleApiAvailability (outside code, not served here): a type only.
package com.google.android.gms.common

class GoogleApiAvailability
