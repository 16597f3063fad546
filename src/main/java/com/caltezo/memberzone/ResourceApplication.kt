package com.caltezo.memberzone

import android.app.Application

import com.caltezo.memberzone.data.source.network.ApiService

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the ApiService once MemberZoneApplication has read BASE_URL. The scalars converter comes
 * before Gson so that String responses stay raw text.
 */
object ResourceApplication {

    /**
     * Reading this before build() has run throws UninitializedPropertyAccessException, so build()
     * must run before any screen or test touches the service.
     */
    lateinit var apiService: ApiService

    fun build(application: Application) {
        // Retrofit requires a base URL that ends in "/". Relative endpoint paths then resolve
        // under /api/v1/.
        apiService = Retrofit.Builder()
            .baseUrl("${MemberZoneApplication.BASE_URL}/api/v1/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
