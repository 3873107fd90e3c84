/*
 * Retrofit endpoint fetching versions.json, relative to the client's base URL, as
 * UpdateServiceResponse.
 */
package com.elnedor.okulaile.Models;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CheckUpdateService {
    @GET("versions.json")
    Call<UpdateServiceResponse> getJson();
}
