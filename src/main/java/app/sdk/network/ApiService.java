/*
 * Retrofit endpoints that each POST a form-urlencoded body relative to the base URL and return the
 * raw ResponseBody, leaving JSON parsing to the callbacks. Most endpoints send only sdkId;
 * addOnlineCard, deleteCard and addSdk take a free map of fields.
 */
package app.sdk.network;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {

    @FormUrlEncoded
    @POST("card/readCardList")
    Call<ResponseBody> readCardList(
            @Field("sdkId") String sdkId
    );

    /**
     * Retrofit rejects a map that holds a null key or value, so every entry must be set.
     */
    @FormUrlEncoded
    @POST("card/addOnlineCard")
    Call<ResponseBody> addOnlineCard(
            @FieldMap HashMap<String, Object> params
    );

    @FormUrlEncoded
    @POST("card/addOfflineCard")
    Call<ResponseBody> addOfflineCard(
            @Field("sdkId") String sdkId
    );

    @FormUrlEncoded
    @POST("card/deleteCard")
    Call<ResponseBody> deleteCard(
            @FieldMap HashMap<String, Object> params
    );

    @FormUrlEncoded
    @POST("card/reissuance")
    Call<ResponseBody> reissueCard(
            @Field("sdkId") String sdkId
    );

    @FormUrlEncoded
    @POST("sdk/addSdk")
    Call<ResponseBody> addSdk(
            @FieldMap HashMap<String, Object> params
    );

    @FormUrlEncoded
    @POST("sdk/syncSdk")
    Call<ResponseBody> syncSdk(
            @Field("sdkId") String sdkId
    );

    @FormUrlEncoded
    @POST("sdk/reset")
    Call<ResponseBody> resetSdk(
            @Field("sdkId") String sdkId
    );

}
