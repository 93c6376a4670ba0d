/*
 * Retrofit service whose paths resolve under ApiClient.BASE_URL. Callers send a JSON RequestBody
 * built by ApiClient's helpers, and Gson maps each reply into the Repo envelope. The generic
 * argument names the type of data, while a raw Repo leaves data untyped. banners is the only GET
 * and takes no body; uploadFile is the only multipart call.
 */
package com.cn.zenvalio.ntzy.api;

import com.cn.zenvalio.ntzy.models.DoctorItem;
import com.cn.zenvalio.ntzy.models.DoctorResult;
import com.cn.zenvalio.ntzy.models.HomeData;
import com.cn.zenvalio.ntzy.models.HospitalData;
import com.cn.zenvalio.ntzy.models.ImageData;
import com.cn.zenvalio.ntzy.models.InfoData;
import com.cn.zenvalio.ntzy.models.OrderData;
import com.cn.zenvalio.ntzy.models.PatientItem;
import com.cn.zenvalio.ntzy.models.SearchResult;
import com.cn.zenvalio.ntzy.models.SourceDate;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiInterface {

    /**
     * With a raw Repo, Gson fills data in its untyped form: JSON objects become maps and numbers
     * become Double.
     */
    @POST("login")
    Call<Repo> login(@Body RequestBody param);

    @POST("getAccount")
    Call<Repo> getAccount(@Body RequestBody param);

    @POST("getCode")
    Call<Repo> getCode(@Body RequestBody param);

    @POST("userInfo/getInfo")
    Call<Repo> userInfo(@Body RequestBody param);

    @POST("userInfo/addFeedBackInfo")
    Call<Repo> addFeedBackInfo(@Body RequestBody param);

    @POST("userInfo/addEstimateInfo")
    Call<Repo> addEstimateInfo(@Body RequestBody param);

    @POST("sysNotice/getNoticeContent")
    Call<Repo> getNoticeContent(@Body RequestBody param);



    /**
     * Sent with no body, so only the Authorization header from the interceptor identifies the
     * user.
     */
    @GET("system/banners")
    Call<Repo<List<ImageData>>> banners();

    @POST("homePage/mainDatas")
    Call<Repo<HomeData>> mainDatas(@Body RequestBody param);

    @POST("homePage/query")
    Call<Repo<SearchResult>> search(@Body RequestBody param);

    @POST("doctorInfo/queryList")
    Call<Repo<List<DoctorItem>>> doctor(@Body RequestBody param);

    @POST("doctorInfo/queryDetail")
    Call<Repo<DoctorItem>> doctorDetail(@Body RequestBody param);

    @POST("informationInfo/queryDetail")
    Call<Repo<InfoData>> infoDetail(@Body RequestBody param);

    /**
     * Both SourceNumber calls return lists: dates here and per-doctor results for the detail call.
     */
    @POST("SourceNumber/simpleInfo")
    Call<Repo<List<SourceDate>>> sourceDate(@Body RequestBody param);

    @POST("SourceNumber/detail")
    Call<Repo<List<DoctorResult>>> sourceDoctor(@Body RequestBody param);

    @POST("hospitalInfo/queryDetail")
    Call<Repo<HospitalData>> hosDetail(@Body RequestBody param);

    @POST("patientInfo/queryList")
    Call<Repo<List<PatientItem>>> patientList(@Body RequestBody param);

    @POST("orderInfo/queryDetail")
    Call<Repo<OrderData>> orderDetail(@Body RequestBody param);

    //挂号
    @POST("registered/submitOrder")
    Call<Repo> registered(@Body RequestBody param);

    /**
     * Cancelling and paying a registration share the registered/ prefix and take the same kind of
     * JSON body as submitting one.
     */
    @POST("registered/cancel")
    Call<Repo> registeredCancel(@Body RequestBody param);

    @POST("registered/pay")
    Call<Repo> pay(@Body RequestBody param);

    //预约
    @POST("appointment/submitOrder")
    Call<Repo> appointment(@Body RequestBody param);

    @POST("appointment/cancel")
    Call<Repo> appointmentCancel(@Body RequestBody param);


    @POST("collect/delCollect")
    Call<Repo> delCollect(@Body RequestBody param);

    @POST("collect/addCollect")
    Call<Repo> addCollect(@Body RequestBody param);

    /**
     * data holds the Boolean result and is null if the reply has no data field.
     */
    @POST("collect/isExist")
    Call<Repo<Boolean>> favState(@Body RequestBody param);

    @POST("userInfo/addOrUpdateRegistrationId")
    Call<Repo> pushId(@Body RequestBody param);

    @POST("userInfo/queryUnReadMessageList")
    Call<Repo> unread(@Body RequestBody param);

    @POST("userInfo/isAuth")
    Call<Repo> isAuth(@Body RequestBody param);

    /**
     * Each element of the list is sent as its own multipart part, so the caller must build every
     * part with its form name and body.
     */
    @Multipart
    @POST("files/upload")
    Call<Repo> uploadFile(@Part List<MultipartBody.Part> files);

}
