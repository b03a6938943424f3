// Stand-in for com.navercorp.nid's NidProfileCallback: the outcome of a profile API call.
package com.navercorp.nid.profile;

public interface NidProfileCallback<T> {
  void onSuccess(T result);

  void onFailure(int httpStatus, String message);

  void onError(int errorCode, String message);
}
