// Stand-in for com.google.firebase.dynamiclinks' FirebaseDynamicLinks: reads a long dynamic link
// from an intent without any network. When the intent's data URI has a "link" query parameter,
// the task succeeds with that parameter as the deep link; otherwise it succeeds with null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
  private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

  private FirebaseDynamicLinks() {
  }

  public static FirebaseDynamicLinks getInstance() {
    return INSTANCE;
  }

  public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    String link = data == null || !data.isHierarchical() ? null : data.getQueryParameter("link");
    if (link == null || link.isEmpty()) {
      return Tasks.forResult(null);
    }
    return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
  }
}
