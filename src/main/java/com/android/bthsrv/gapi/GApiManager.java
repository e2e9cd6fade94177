package com.android.bthsrv.gapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.student.StudentManager;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.belrorel.agent.commons.tools.UscObservable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GApiManager {
    static Logger log = LoggerFactory.getLogger(GApiManager.class);
    private static final String APPLICATION_NAME = "Viso";
    public static File DATA_STORE_DIR;
    private static HttpTransport HTTP_TRANSPORT;
    private static FileDataStoreFactory DATA_STORE_FACTORY;
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private static Drive drive;
    private static String authCode;
    public static Credential credential;
    public static Userinfo personME;
    public static UscObservable personReady = new UscObservable();
    private static Context context;
    private static final List<String> SCOPES =
            Arrays.asList(
                            "https://www.googleapis.com/auth/drive",
                            "https://www.googleapis.com/auth/drive",
                            "https://www.googleapis.com/auth/plus.login",
                            "https://www.googleapis.com/auth/plus.me",
                            "https://www.googleapis.com/auth/userinfo.email",
                            "https://www.googleapis.com/auth/userinfo.profile",
                          "email"
                    );
    public static Credential authorize() throws IOException {
        return authorize(false);
    }
    public static Credential authorize(boolean isAsync) throws IOException {
        credential = _authorize(isAsync);
        return credential;
    }
    public static Credential _authorize() throws IOException {
        return _authorize(false);
    }
    public static Credential _authorize(boolean isAsync) throws IOException {
        // Load client secrets.
        GoogleAuthorizationCodeFlow flow =  getGoogleAuthorizationCodeFlow(isAsync);
        Credential credential = flow.loadCredential("user");
        if(credential != null && (credential.getRefreshToken() != null ||
                credential.getExpiresInSeconds() == null ||
                credential.getExpiresInSeconds() > 60 ))
            return credential;
        if(StringUtils.isEmpty(authCode)){
            // make sure user did not immediately select dont show again
            if( PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean("google_sign_in_dont_show_again", false))
                return null;
            StudentManager.get().studentView.startMainUrlLoading();
            return null;
        }
        TokenResponse t = flow.newTokenRequest(authCode).setRedirectUri("http://localhost:9999/Callback").execute();
        GApiManager.credential =  flow.createAndStoreCredential(t, "user");
        return GApiManager.credential;
    }

    private static GoogleAuthorizationCodeFlow getGoogleAuthorizationCodeFlow(boolean isAsync) throws IOException {
        InputStream in = context.getAssets().open("client_secret.json");
        GoogleClientSecrets clientSecrets =
                GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));
        GoogleAuthorizationCodeFlow.Builder builder = new GoogleAuthorizationCodeFlow.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(DATA_STORE_FACTORY).setAccessType( isAsync == true ?"online" : "offline");
        if (StringUtils.isNotEmpty(getApiRootUrl()))
            builder.setTokenServerUrl(new GenericUrl(getApiRootUrl() + "token")).setAuthorizationServerEncodedUrl(getApiRootUrl() + "o/oauth2/auth");
        GoogleAuthorizationCodeFlow flow = builder.build();
        return flow;
    }

    /** The "google_api_root_url" pref: where the sign-in service and the Google APIs are reached instead of Google's own hosts. */
    private static String getApiRootUrl() {
        return ConfigManager.get().getString("google_api_root_url", "");
    }

    /** The sign-in page that the student window opens, for the client of client_secret.json. */
    public static String getAuthorizationUrl() {
        try {
            if (context == null) context = Manager.get().appContext;
            if (DATA_STORE_FACTORY == null) initStorage(context);
            return getGoogleAuthorizationCodeFlow(false).newAuthorizationUrl().setRedirectUri("http://localhost:9999/Callback").build();
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    public static Drive getDriveService() throws IOException {
        Credential credential = authorize();
        Drive.Builder builder = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME);
        if (StringUtils.isNotEmpty(getApiRootUrl())) builder.setRootUrl(getApiRootUrl());
        return builder.build();
    }
    public static void login(Context c) throws IOException {
        login(c, false);
    }
    public static void login(Context c, boolean isAsync) throws IOException {
        context = c;
        initStorage(c);
        Credential credential =  authorize(isAsync);
        if(credential == null)
            return;
        Long sec = credential.getExpiresInSeconds();
        if(sec != null && sec < 600) {
            boolean res = credential.refreshToken();
            log.debug("refresh token : " + res);
        }

       Oauth2.Builder oauth2Builder = new Oauth2.Builder(new NetHttpTransport(),new JacksonFactory(),GApiManager.credential);
        Drive.Builder driveBuilder = new Drive.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, GApiManager.credential).setApplicationName(APPLICATION_NAME);
        if (StringUtils.isNotEmpty(getApiRootUrl())) {
            oauth2Builder.setRootUrl(getApiRootUrl());
            driveBuilder.setRootUrl(getApiRootUrl());
        }
        Oauth2 oauth2 = oauth2Builder.build();
        oauth2.tokeninfo();
        Userinfo userinfo = oauth2.userinfo().get().execute();
        drive = driveBuilder.build();
        personME = userinfo;
        personME.put("type","google");
        personReady.notifyObservers(personME);
    }

    private static void initStorage(Context c) {
        DATA_STORE_DIR = c.getFilesDir();
        try {
            try {
                HTTP_TRANSPORT = new NetHttpTransport();
            } catch (Exception e)

            {
                Log.e("tag", "", e);
            }
            DATA_STORE_FACTORY = new FileDataStoreFactory(DATA_STORE_DIR);
        } catch (Throwable t) {
            Log.e("tag", "", t);
        }
    }

    public static void start(Context c) throws IOException {
        initStorage(c);
        context = c;
        Drive service = getDriveService();
        // Print the names and IDs for up to 10 files.
        FileList result = service.files().list()
                .setPageSize(10)
                .setFields("nextPageToken, files(id, name)")
                .execute();
        List<com.google.api.services.drive.model.File> files = result.getFiles();
        if (files == null || files.size() == 0) {
            System.out.println("No files found.");
        } else {
            System.out.println("Files:");
            for (com.google.api.services.drive.model.File file : files) {
                System.out.printf("%s (%s)\n", file.getName(), file.getId());
            }
        }
    }

    public static void onAuthCode(String authCode, Context c) throws IOException {
        GApiManager.authCode = authCode;
        //Continue the normal Authorization flow.
        login(c, true);
    }
    public static void doDriveStuff() throws IOException {
        FileList result = drive.files().list()
                .setPageSize(10)
                .setFields("nextPageToken, files(id, name)")
                .execute();
        List<com.google.api.services.drive.model.File> files = result.getFiles();
        if (files == null || files.size() == 0) {
            System.out.println("No files found.");
        } else {
            System.out.println("Files:");
            for (com.google.api.services.drive.model.File file : files) {
                System.out.printf("%s (%s)\n", file.getName(), file.getId());
            }
        }

    }

    public static void getPersonAsync(){
        if( PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).
                getBoolean("google_sign_in_dont_show_again", false))
            return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    GApiManager.login(Manager.get().appContext, true);
                } catch (UnknownHostException e) {
                    StudentManager.get().studentView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Manager.get().appContext,"Login failed, network error",Toast.LENGTH_LONG).show();
                            StudentManager.get().studentView.onNetworkError();
                        }
                    });

                    log.error("",e);
                } catch (Exception e) {
                    log.error("",e);
                }
            }
        };
        Manager.get().threadExecutor.execute(r);
    }

    private static com.google.api.services.drive.model.File findFolderOrCreate(String folderName, String parent) throws IOException {
        String s = "name='" + folderName + "'";
        if(parent != null){
            s = "name='"+ folderName + "' and '" + parent + "' in parents";
        }
        FileList list = drive.files().list()
                .setQ(s)
                .execute();
        List<com.google.api.services.drive.model.File> files = list.getFiles();
        if (files.size() == 0)
            return  createFolder(folderName, parent);
        return files.get(0);
    }
    private static com.google.api.services.drive.model.File createFolder(String folderName,  String parent) throws IOException {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        String parentToUse = "id";
        fileMetadata.setName(folderName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        if(parent != null) {
            fileMetadata.setParents(Collections.singletonList(parent));
            parentToUse += ", parents";
        }
        com.google.api.services.drive.model.File file = drive.files().create(fileMetadata)
                .setFields(parentToUse)
                .execute();
        return file;
    }

    private static com.google.api.services.drive.model.File createFolderChain(List<String> folders) throws IOException {
        com.google.api.services.drive.model.File rv = null;
        for(String fld : folders){
            String parent = null;
            if(rv!= null)
                parent = rv.getId();
            rv = findFolderOrCreate(fld,parent);
        }
        return rv;
    }
    private static void doMoveFileToFolder(String fileId, com.google.api.services.drive.model.File dst) throws IOException {
        drive.files().update(fileId ,null)
                .setAddParents(dst.getId())
                .setFields("id, parents")
                .execute();
    }

    public static void handleSharedrive(HashMap params) throws IOException {
        Map p = (Map)params.get("shareData");
        String selFile = (String)p.get("selFile");
        Boolean openFile = (Boolean) p.get("openFile");
        String mimeType = (String)p.get("fileType");
        String filterName = (String) params.get("filterName");
        String fileName = (String)p.get("fileName");
        if (openFile) {
            String endpoint = "unknown";
            if(StringUtils.containsIgnoreCase(mimeType,"application/vnd.google-apps.document") ){
                endpoint = "document";
            }else
            if(StringUtils.containsIgnoreCase(mimeType,"application/vnd.google-apps.drawing") ){
                endpoint = "drawings";
            }else
            if(StringUtils.containsIgnoreCase(mimeType,"application/vnd.google-apps.spreadsheet") ){
                endpoint = "spreadsheets";
            }else
            if(StringUtils.containsIgnoreCase(mimeType,"application/vnd.google-apps.presentation") ){
                endpoint = "presentation";
            }

            String url = "https://docs.google.com/"+endpoint+"/d/" + selFile + "/edit";
            if(endpoint == "unknown")
            {
                url =  "https://drive.google.com/file/d/" + selFile + "/preview";
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            StudentManager.get().context.startActivity(browserIntent);
        }
        log.debug("after open file");

    }

    public static void handleOnFilePicked(String fileID) throws IOException {
        share(fileID, (String)StudentManager.get().currentMainRoom.roomData.adhoc.teacherInfo.get("email"));
    }

    private static void share(String fileId, String email) throws IOException {
        Permission userPermission = new Permission()
                .setRole("writer")
                .setType("user")
                .setEmailAddress(email);
        drive.permissions().create(fileId, userPermission)
                .execute();
    }

    public static void downloadFromDrive(String fileId, String path) throws IOException {
        log.debug("starting download of: " + fileId + " , to " + path);
        try (FileOutputStream ou = new FileOutputStream(path)) {
            drive.files().get(fileId).executeMediaAndDownloadTo(ou);
        }
        log.debug("done download of: " + fileId + " , to " + path);
    }


    public static class resingThread implements Runnable
    {
        public resingThread () {}
        @Override
        public void run()
        {
            try{

                Looper.prepare();
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        try {
                            // reset everything and login again
                            GApiManager.context = Manager.get().appContext;
                            GApiManager.credential = null;
                            GApiManager.initStorage(Manager.get().appContext);
                            GApiManager.getGoogleAuthorizationCodeFlow(true).getCredentialDataStore().delete("user");
                            authCode = null;
                            PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).
                                    edit().putBoolean("google_sign_in_dont_show_again",false).commit();
                            File f = new File(Manager.get().appContext.getFilesDir().getAbsolutePath() + "/StoredCredential");
                            f.delete();
                            GApiManager.login(Manager.get().appContext,true);
                        } catch (IOException e) {
                            log.error("",e);
                        }
                    }
                });
                Looper.loop();
            }catch(Exception e)
            {
                log.error("",e);
            }
        }
    }
    public static void resignin(Activity activity)
    {
        try{
            new Thread(new resingThread()).start();
        }catch(Exception e)
        {
            log.error("",e);
        }
    }

}
