package app.network;

import java.util.List;

import app.model.AddressBookGroup;
import app.model.Calendar2;
import app.model.CalendarEvent;
import app.model.Contact;
import app.model.MailMessage;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {


    @POST("box_mobileapi")
    Call<List<MailMessage> > getFolders(
            @Query("type") String type,
            @Query("u") String username,
            @Query("p") String password,
            @Query("args") String args);

    @POST("box_mobileapi")
    Call<List<MailMessage> > getInbox(
            @Query("f") String folder,
            @Query("type") String type,
            @Query("u") String username,
            @Query("p") String password,
            @Query("args") String args);

    @POST("box_mobileapi")
    Call<List<MailMessage> > BOXgetInbox(
            @Query("AE") String af
            );

    @POST("box_mobileapi")
    Call<List<CalendarEvent> > getCalendarEvent(
            @Query("AE") String af
            );

    @POST("box_mobileapi")
    Call<List<Calendar2> > getCalendar(
            @Query("AE") String af
            );

    @POST("box_mobileapi")
    Call<List<Contact> > getAddressbook(
            @Query("AE") String af
            );

    @POST("box_mobileapi")
    Call<List<AddressBookGroup> > getAddressbookGroup(
            @Query("AE") String af
            );
}
