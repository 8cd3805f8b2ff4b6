/* Stand-in for the MRN host's IMRNPackageBuilder: the host finds implementations through
 * META-INF/services and registers the packages they build. */
package com.meituan.android.mrn;

import com.facebook.react.ReactPackage;

import java.util.List;

public interface IMRNPackageBuilder {
    List<ReactPackage> buildReactPackage();
}
