/*
 * Retrofit endpoint declarations. Every method POSTs a form-encoded body to the same relative path
 * box_mobileapi on ApiClient.BASE_URL and expects a JSON array, which Gson turns into a list of
 * the model type. The server tells the requests apart only by their parameters.
 */
package app.network;

import java.util.List;

import app.model.AddressBookGroup;
import app.model.UserCalendar;
import app.model.CalendarEvent;
import app.model.Contact;
import app.model.MailMessage;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {


    /**
     * Type, username and args travel in the query string, while the password goes in the form body
     * as p.
     */
    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<MailMessage> > getFolders(
            @Query("type") String type,
            @Query("u") String username,
            @Field("p") String password,
            @Query("args") String args);

    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<MailMessage> > getInbox(
            @Query("f") String folder,
            @Query("type") String type,
            @Query("u") String username,
            @Field("p") String password,
            @Query("args") String args);

    /**
     * These five methods send a single form field, AE, and differ only in the list type Gson
     * parses the reply into.
     */
    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<MailMessage> > BOXgetInbox(
            @Field("AE") String af
            );

    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<CalendarEvent> > getCalendarEvent(
            @Field("AE") String af
            );

    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<UserCalendar> > getCalendar(
            @Field("AE") String af
            );

    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<Contact> > getAddressbook(
            @Field("AE") String af
            );

    @FormUrlEncoded
    @POST("box_mobileapi")
    Call<List<AddressBookGroup> > getAddressbookGroup(
            @Field("AE") String af
            );
}
