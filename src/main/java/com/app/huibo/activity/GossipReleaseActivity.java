/*
 * Lets a signed-in user write a gossip post of 10 to 500 characters, with an optional image, and
 * send it to the server. The image path comes either from the launch extras or from the photo
 * picker through onActivityResult, and showImage then sets hasImage. On save, hasImage chooses
 * between two senders: submitContent sends plain text through ApiClient, and uploadImage builds a
 * multipart POST by hand on a worker thread. Both senders report back through the shared handler
 * with message code 2113 for success, 2114 for a server refusal or 2115 for a parse or network
 * failure. On success the handler either opens the user's post list or returns the created post to
 * the caller.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ImageUtils;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GossipReleaseActivity extends BaseActivity implements View.OnClickListener{
    private ImageView picImage,deleteImage;
    private Button saveButton;
    private EditText  contentEditText;
    private RelativeLayout imageArea;
    private LinearLayout gossipArea;
    /**
     * Starts as "0" and is replaced from the launch extras. Only uploadImage puts it into a
     * request; submitContent does not send it.
     */
    private String gossipType = "0";
    /**
     * Appended as-is to the upload URL as param_ids. The text-only request does not send it.
     */
    private String paramIds;
    /**
     * Names the screen that opened this one. On success, "JobDetailFragment" or
     * "CompanyDetailActivity" leads on to GossipMyPostActivity; any other value returns the post
     * data as the result.
     */
    private String whichPage;
    /**
     * Set only by showImage and cleared only by the delete button. The save button reads it to
     * choose between uploadImage and submitContent.
     */
    private boolean hasImage = false; //是否有图片 默认没有
    private String imagePath = "";   //图片路径
    private HashMap<String,String> extras;
    /**
     * Reused by every text-only request and cleared before each one.
     */
    private HashMap<String, String> params = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bagua_fabu);
        // Asks for the soft keyboard to open with the screen, so the user can start typing at
        // once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        initViews();
        initData();
    }

    public void initViews() {
        contentEditText = (EditText) findView(R.id.et_content);
        gossipArea = (LinearLayout) findView(R.id.ll_faBuArea);
        imageArea = (RelativeLayout) findView(R.id.rl_faBuImage_area);
        saveButton = (Button) findViewWithClick(R.id.save_btn, true);
        picImage = (ImageView) findViewWithClick(R.id.fabu_img, true);
        deleteImage = (ImageView) findViewWithClick(R.id.iv_del, true);
        findViewWithClick(R.id.tv_gossipRelease, true);
        findViewWithClick(R.id.cancal_btn, true);
        saveButton.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // Read again in initData; when the screen was started without extras, every field keeps
        // its default and no image is shown.
        extras = CommonUtils.getParamMap(this);
        if(extras!=null){
            imagePath = CommonUtils.getMapValue(extras,"imagePath");
            whichPage = CommonUtils.getMapValue(extras,"whichPage");
            gossipType = CommonUtils.getMapValue(extras,"gossip_type");
            paramIds = CommonUtils.getMapValue(extras,"param_ids");
        }
        // When the screen is launched with extras, the delete icon is hidden. Nothing else in this
        // class shows it again, so an image that comes with the launch cannot be removed here.
        deleteImage.setVisibility(extras!=null?View.GONE:View.VISIBLE); //是否隐藏删除图片
        // Does nothing when imagePath is empty, so the text-only layout stays on screen.
        showImage();
    }

    @Override
    public void onClick(View v) {
        // The default branch handles tv_gossipRelease by opening the photo picker. Its result
        // comes back through onActivityResult.
        switch (v.getId()){
            default:
                if(v.getId() == R.id.tv_gossipRelease)
                    PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                break;
            case R.id.save_btn:
                // With no stored token the user is sent to login, and nothing is submitted.
                if(TextUtils.isEmpty(AppPreferences.getTokens())){
                    CommonUtils.launchActivity(GossipReleaseActivity.this, LoginActivity.class);
                }else{
                    String content = contentEditText.getText().toString().trim();
                    // The length is checked on the trimmed text, while both senders send the text
                    // untrimmed. For example, 9 letters plus trailing spaces are rejected, but 10
                    // letters followed by spaces are sent with the spaces.
                    if(TextUtils.isEmpty(content)||content.length()<10||content.length()>500){
                        ToastUtils.showToast("请输入10-500字的内容");
                    }else{
                        if(CommonUtils.isNetworkConnected()){
                            // The loading dialog stays up until the handler calls finishLoading
                            // for one of codes 2113, 2114 or 2115.
                            showLoading("发布中...");
                            if(hasImage){
                                uploadImage();
                            }else{
                                submitContent();
                            }
                        }else{
                            ToastUtils.showToast("网络不给力,请检查网络后重试");
                        }
                    }
                }
                break;
            case R.id.fabu_img:
                // Opens the full-size viewer on the current local image path.
                LookAtTheBigPictureActivity.startWithUrls(GossipReleaseActivity.this,imagePath,"");
                break;
            case R.id.iv_del:
                // Shows the text layout again and drops the image. Because hasImage becomes false,
                // the next save goes through submitContent; imagePath itself is not cleared.
                gossipArea.setVisibility(View.VISIBLE);
                hasImage = false;
                picImage.setImageBitmap(null);
                imageArea.setVisibility(View.GONE);
                break;
            case R.id.cancal_btn:
                hideKeyboard(); //隐藏键盘
                // Cancelling still returns RESULT_OK, but with no data. Only a successful post
                // adds the gossip_data extra.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker utility decides which request this is. The callback reacts only when an
        // edited photo comes back with a non-empty path, and then it replaces the current image.
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, GossipReleaseActivity.this, EditPicturesActivity.class, new PhotoSelectAndUploadUtils.PhotoResultCallback() {
            @Override
            public void onPhotoResult(String imagePath, int photo_edit) {
                if(photo_edit==PhotoSelectAndUploadUtils.PHOTO_EDIT&&!TextUtils.isEmpty(imagePath)){
                    try{
                        GossipReleaseActivity.this.imagePath = imagePath;
                        showImage();
                    }catch(Exception e){e.getLocalizedMessage();}
                }
            }
        });
    }
    /**
     * Sets hasImage and swaps the text layout for the image preview. Every image source goes
     * through here, so a non-empty path always means an upload on save.
     */
    private void showImage(){
        if(!TextUtils.isEmpty(imagePath)){
            hasImage = true;
            gossipArea.setVisibility(View.GONE);
            imageArea.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().display(GossipReleaseActivity.this,imagePath,picImage,R.mipmap.morentupianx1);
        }
    }

    /**
     * Sends only the content field under the action gossip_add, and passes the raw response on to
     * the handler.
     */
    private void submitContent(){
        params.clear();
        params.put("content",contentEditText.getText().toString());
        ApiClient.request(GossipReleaseActivity.this, "gossip_add",params, new StringCallback() {
            @Override
            public void onResult(String resultData) {
                try {
                    JSONObject jsonObject = new JSONObject(resultData);

                    // getBoolean throws when "success" is missing or not a boolean. The catch
                    // below then posts code 2115 with no response text.
                    if (jsonObject.getBoolean("success")) {
                        Message successMessage = new Message();
                        successMessage.obj = resultData;
                        successMessage.what = 2113; //发布成功
                        handler.sendMessage(successMessage);
                    } else {
                        Message failureMessage = new Message();
                        failureMessage.what = 2114; //发布失败  然后提示对应的错误
                        failureMessage.obj = resultData;
                        handler.sendMessage(failureMessage);
                    }
                } catch (JSONException e) {
                    Message failureMessage = new Message();
                    failureMessage.what = 2115; //发布失败
                    handler.sendMessage(failureMessage);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Created as a field while the activity is built on the main thread, so it uses that thread's
     * looper. Messages sent from the upload thread are therefore handled on the UI thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The response is parsed again here because the message carries only the raw string.
            if (msg.what ==2113) {
                try {
                    String result = ((String) msg.obj);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("success")) {
                        if (!TextUtils.isEmpty(whichPage) && (whichPage.equals("JobDetailFragment")
                                || whichPage.equals("CompanyDetailActivity"))) {
                            Intent intent = new Intent(GossipReleaseActivity.this, GossipMyPostActivity.class);
                            intent.putExtra("whichPage", "GossipReleaseActivity");
                            startActivity(intent);
                        } else { // 如果不是从两个页面点进直接来到发布界面，返回数据
                            Intent intent = new Intent();
                            intent.putExtra("gossip_data", jsonObject.optJSONObject("data").toString());
                            setResult(RESULT_OK, intent);
                        }
                        finishLoading ("发布成功", true, true);
                        // Adds one to the statistics SDK counter for published posts.
                        MiStatInterface.recordCountEvent("汇博发布八卦的次数", "huibo_FaBuBaGua_event");
                    } else {
                        finishLoading(jsonObject.getString("msg"), false, false);
                    }
                } catch (JSONException e) {
                    e.getLocalizedMessage();
                }
            }
            // The generic failure is shown first. The server's "msg" text then follows as a toast,
            // and if that text can't be read the toast is skipped.
            if (msg.what ==2114) {
                finishLoading("发布失败", false,false);

                try {
                    String strMessage = (String) msg.obj;
                    JSONObject object = new JSONObject(strMessage);
                    ToastUtils.showToast(object.getString("msg"));
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }

            }
            // Code 2115 carries no response, so only the generic failure is shown.
            if (msg.what == 2115) {
                finishLoading("发布失败", false,false);
            }

            return false;
        }
    });

    /**
     * Sends the post with its image as one multipart/form-data request. The text fields go in the
     * query string and the image file goes in a part named file1. The response goes to the handler
     * under the same codes as submitContent.
     */
    public void uploadImage() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // 15 * 1000 = 15000 ms. Only the connect timeout is set; reading the response has
                // no limit set here.
                int TIME_OUT = 15 * 1000; // 超时时间
                final String BOUNDARY = "*****"; // 边界标识
                final String PREFIX = "--";
                final String LINE_END = "\r\n";
                final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
                String RequestURL = "";
                try {
                    // Only the content is URL-encoded; gossipType and paramIds are joined in as
                    // they are. The same gossip_add action is used as for text-only posts.
                    RequestURL = AppConfig.buildAppUrl() + "gossip_add" + "&gossip_type=" + gossipType + "&param_ids=" + paramIds + "&content=" + URLEncoder.encode(contentEditText.getText().toString(), "UTF-8");
                    URL url = new URL(RequestURL);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    // The boundary given here must match the delimiter lines in the body. Parts
                    // open with "--*****" and the body closes with "--*****--".
                    conn.setRequestProperty("Content-Type", CONTENT_TYPE
                            + ";boundary=" + BOUNDARY);
                    DataOutputStream dos = new DataOutputStream(
                            conn.getOutputStream());
                    try {
                        // Part layout: a delimiter line, a Content-Disposition header with the
                        // local path as filename, then a blank line that ends the headers before
                        // the raw file bytes.
                        dos.writeBytes(PREFIX + BOUNDARY + LINE_END);  // 发送分界线
                        dos.writeBytes("Content-Disposition: form-data; "
                                + "name=\"file1\";filename=\"" + imagePath
                                + "\"" + LINE_END);
                        dos.writeBytes(LINE_END);

                        FileInputStream fis = new FileInputStream(imagePath);
                        try {
                            fis.available();
                            byte[] buffer = new byte[1024];
                            int length = -1;
                            // Copies the file in 1024-byte chunks until read returns -1, so the
                            // whole file is streamed without loading it into memory.
                            while((length = fis.read(buffer)) != -1)// 到最后面结束标志
                            {
                                dos.write(buffer, 0, length);
                            }
                            dos.writeBytes(LINE_END);  // 发送最后的分界线
                            // The final delimiter with a trailing "--" tells the server that no
                            // more parts follow.
                            dos.writeBytes(PREFIX + BOUNDARY + PREFIX
                                    + LINE_END);
                        } finally {
                            fis.close();
                        }
                        // The body must be flushed and closed before getInputStream, because that
                        // call finishes the request and waits for the response.
                        dos.flush();
                    } finally {
                        dos.close();
                    }

                    // An HTTP error status makes this throw, so it goes to the catch below and
                    // ends as code 2115.
                    InputStream is = conn.getInputStream(); // 服务器返回信息
                    byte[] bytes = ImageUtils.readStream(is);
                    String response = new String(bytes,"utf-8");
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getBoolean("success")){
                        Message successMessage = new Message();
                        successMessage.obj = response;
                        successMessage.what=2113;  //发布成功
                        handler.sendMessage(successMessage);
                    } else {
                        Message failureMessage = new Message();
                        failureMessage.what = 2114;
                        failureMessage.obj = response;
                        handler.sendMessage(failureMessage); //发布失败  展现失败的信息等
                    }


                } catch (Exception e) {
                    Message failureMessage = new Message();
                    failureMessage.what=2115;  //发布失败
                    handler.sendMessage(failureMessage);
                }
            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Focus is taken again on every resume, so the editor keeps the keyboard after returning
        // from the picker or the image viewer.
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus(); // 获取焦点
        super.onResume();
    }
}
