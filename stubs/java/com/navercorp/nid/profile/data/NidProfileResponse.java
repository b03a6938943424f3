// Stand-in for com.navercorp.nid's NidProfileResponse: the profile of a signed-in account.
package com.navercorp.nid.profile.data;

public class NidProfileResponse {
  private final String id;
  private final String email;
  private final String name;

  public NidProfileResponse(String id, String email, String name) {
    this.id = id;
    this.email = email;
    this.name = name;
  }

  @Override
  public String toString() {
    return "NidProfileResponse(id=" + id + ", email=" + email + ", name=" + name + ")";
  }
}
