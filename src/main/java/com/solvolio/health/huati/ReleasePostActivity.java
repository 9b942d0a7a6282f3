/*
 * Screen for writing a post under a topic: the user types text, adds pictures from the camera or a
 * picker, and sends the post. Each picture is decoded on a worker thread. On the UI thread it is
 * then appended to the static Bimp.tempSelectBitmap list, compressed and handed to UploadControl
 * while a progress dialog shows. The activity observes both UploadControl and SimpleVolley. An
 * upload reply stores the server image name for the last picture in picNameList, and the right
 * title button joins those names into the post_img field of the post request. The grid shows that
 * shared list plus an add tile, and tapping a picture offers to delete it together with its stored
 * name.
 */
package com.solvolio.health.huati;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.R;
import com.solvolio.health.control.UploadControl;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.Bimp;
import com.solvolio.health.tools.ImageItem;
import com.solvolio.health.tools.ImageTools;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.views.ChoosePhotoView;
import com.solvolio.health.views.FixedGridView;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import z.ext.wrapper.ZUIThread;
import z.ext.wrapper.ZWorkThread;

/**
 * 发起话题界面
 * 
 */
public class ReleasePostActivity extends Activity implements TitleViewSimple.OnSimpleTitleActed, Observer,
        ChoosePhotoView.OnChoosePhotoListener {
    /**
     * Intent extra key for the topic id the post goes to; 1 when the extra is missing.
     */
    public static final String TOPIC_ID = "TOPIC_ID";

    private TitleViewSimple title;
    private EditText et_content;

    private ChoosePhotoView pop;

    private GridAdapter adapter;
    private FixedGridView autegridview;
    private RelativeLayout parent;

    /**
     * Decoded in onActivityResult's worker runnable and read by the UI runnable it posts
     * afterwards; it stays null when the result is cancelled or over the limit, and then nothing
     * is added or uploaded.
     */
    private Bitmap bm = null;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * where the returned picture is read from.
     */
    private static final int TAKE_BIG_PICTURE = 1;
    private static final int CHOOSE_BIG_PICTURE = 5;
    /**
     * Camera output file under external storage; every shot writes this same file, so each capture
     * replaces the previous one before it is decoded.
     */
    private String imagefilepath = "file://" + Environment.getExternalStorageDirectory() + "/tmp1.jpg";
    /**
     * Built from imagefilepath in onCameraClick and read in onActivityResult, so it must be set
     * before a TAKE_BIG_PICTURE result arrives.
     */
    private Uri imageUri;

    /**
     * Key is the picture in the grid, value is the server image name from the upload reply;
     * DeletePic removes the picture's name with it.
     */
    private Map<ImageItem, String> picNameList;
    /**
     * Shown while an upload or the post request is running; update() closes it through dismissDig
     * when the matching event arrives.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_post_layout);
        initViews();
        initData();
        // Registering with both singletons routes upload and request events to update(); onDestroy
        // removes both registrations so the singletons stop notifying this activity.
        UploadControl.getInstance().addObserver(this);
        SimpleVolley.getInstance(this).addObserver(this);
    }

    /**
     * 初始化view和相关控件
     */
    private void initViews() {
        title = (TitleViewSimple) findViewById(R.id.title);
        title.setOnTitleActed(this);
        et_content = (EditText) findViewById(R.id.edit_text_content);
        parent = (RelativeLayout) findViewById(R.id.parent);
        pop = new ChoosePhotoView(this);
        pop.setOnChoosePhotoListener(this);
        // 进度框
        dialog = new ProgressDialog(this);
        // 选择发布图片列表
        autegridview = (FixedGridView) findViewById(R.id.gridview);
        autegridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new GridAdapter(this);
        // Starts the loading thread once so Bimp.max catches up with any pictures already in the
        // static list and the grid is drawn.
        adapter.update();
        autegridview.setAdapter(adapter);

        autegridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position equal to the list size is the trailing add tile, so it opens the
                // chooser; a smaller position is a picture. With 9 pictures getCount returns 9, so
                // no cell has position 9 and every tap offers deletion.
                if (arg2 == Bimp.tempSelectBitmap.size()) {
                    pop.show(parent);
                } else {
                    DeletePic(arg2);
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        title.setTitleInfo(getString(R.string.serach_btn_2), getString(R.string.reply_recommend));
        et_content.setHint(getString(R.string.add_post_hint_content));

        picNameList = new HashMap<ImageItem, String>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SimpleVolley.getInstance(this).deleteObserver(this);
        UploadControl.getInstance().deleteObserver(this);
        // The next post starts with no pictures.
        Bimp.tempSelectBitmap.clear();
        Bimp.max = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClickLeftButton() {
        finish();
    }

    @Override
    public void onClickRightButton() {
        // 先检测网络情况
        if (!NetTools.isNetworkConnected(this)) {
            ToastUtil.showMessage(this, getString(R.string.common_net_error));
        } else {
            String content = et_content.getText().toString();
            // An empty text shows a hint and sends nothing, even when pictures are attached.
            if (content != null && !content.equals("")) {
                String post_img = "";// 图片名称用","拼接在一起
                if (picNameList != null && picNameList.size() > 0) {
                    // Each stored name is followed by a comma, so names a and b give "a,b,". The
                    // order is the HashMap's iteration order, which need not match the grid order.
                    for (ImageItem key : picNameList.keySet()) {
                        String value = picNameList.get(key);
                        post_img = post_img + value + ",";
                    }
                }

                if (dialog != null) {
                    dialog.showDialog();
                }

                // The content and joined picture names go in the first map and the topic id in the
                // second, as SimpleVolley.doRequest takes them.
                Map<String, String> map = new HashMap<String, String>();
                map.put("content", content);
                map.put("post_img", post_img);
                Log.i("devlog", post_img);

                Map<String, String> getMap = new HashMap<String, String>();
                getMap.put("topic_id", "" + getIntent().getIntExtra(TOPIC_ID, 1));
                // Request id POST_ADD_KEY is the event id update() waits for to close the progress
                // dialog.
                SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.POST_ADD_KEY, HttpContants.getRootUrl() + "post/add", map, getMap);
            } else {
                ToastUtil.showMessage(this, getString(R.string.content_tip));
            }
        }
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg1 != null && arg1 instanceof Evt) {
            final Evt evt = (Evt) arg1;
            // UPLOAD_SUCCESS_CODE is the upload result, UPLOAD_SERVER_ERROR_CODE an upload event
            // that only closes the dialog, and POST_ADD_KEY the post result.
            if (evt.mEvt == MsgKey.UPLOAD_SUCCESS_CODE) {
                // 图片上传
                ZUIThread.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        BaseInfo info = null;
                        // The reply's "datas" entry must be a BaseInfo. Otherwise info stays null
                        // and no name is stored, but the dialog still closes.
                        if (evt.mMapData.getInfo("datas") instanceof BaseInfo) {
                            info = (BaseInfo) evt.mMapData.getInfo("datas");
                        }
                        if (info != null && Bimp.tempSelectBitmap.size() > 0) {
                            // The bitmap was added to the list before uploading, and the dialog
                            // stays up until this reply, so the last picture is the uploaded one.
                            picNameList.put(Bimp.tempSelectBitmap.get(Bimp.tempSelectBitmap.size() - 1),
                                    (String) info.getInfo("bigImg"));
                        }

                        dismissDig();
                    }
                });
            } else if (evt.mEvt == MsgKey.UPLOAD_SERVER_ERROR_CODE) {
                // The picture stays in the grid but gets no entry in picNameList, so its name is
                // not part of post_img.
                dismissDig();
            } else if (evt.mEvt == MsgKey.POST_ADD_KEY) {
                // 发帖结果
                dismissDig();
            }
        }
    }

    /**
     * Posts the dismissal to the UI thread, because Observable notifies observers on whichever
     * thread calls notifyObservers.
     */
    private void dismissDig() {
        ZUIThread.postRunnable(new Runnable() {

            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Asks for confirmation before removing the picture at postion; choosing cancel leaves the
     * list, the names and the grid as they were.
     */
    protected void DeletePic(final int postion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.aute_activity_ask);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The picture's name goes with it, and the loader's count drops with the list.
                picNameList.remove(Bimp.tempSelectBitmap.remove(postion));
                // Example: with max 3 and two pictures left after the removal, max becomes 2, so
                // the loading loop can still reach equality.
                Bimp.max = Math.min(Bimp.max, Bimp.tempSelectBitmap.size());
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCameraClick() {
        if (pop != null) {
            pop.dismiss();
        }

        // The Uri is built once and reused, so later captures also write to the same file.
        if (imageUri == null) {
            imageUri = Uri.parse(imagefilepath);
        }

        // The "output" extra makes the camera save the full-size picture at imageUri instead of
        // returning it in the result intent, which is why onActivityResult decodes from imageUri.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", imageUri);
        startActivityForResult(intent, TAKE_BIG_PICTURE);
    }

    @Override
    public void onPhotoClick() {
        if (pop != null) {
            pop.dismiss();
        }
        // 去从本地选择图片
        getloaclPic();
    }

    @Override
    public void onCancle() {
        if (pop != null) {
            pop.dismiss();
        }
    }

    /**
     * 本地选择图片
     */
    private void getloaclPic() {
        // The crop extras ask the picker for a square crop, and "return-data" false means the
        // picture comes back as a Uri in the result's data rather than as a bitmap.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Decoding and rotation run on a worker thread; the list, upload and grid are only touched
        // in the UI runnable posted at the end, which is posted for every result, so the grid is
        // refreshed even when nothing was added.
        ZWorkThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                // 避免沿用上一次的图片
                bm = null;

                switch (requestCode) {
                    case TAKE_BIG_PICTURE:
                        // 拍照
                        if (Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {
                            bm = ImageTools.getBitmapFromUri(imageUri, ReleasePostActivity.this, 1080, 1080);
                            // The degree read from the saved file at imageUri's path is passed to
                            // rotate, so the file's recorded orientation is applied to the bitmap.
                            int degree = ImageTools.readPictureDegree(imageUri.getPath());
                            bm = ImageTools.rotate(bm, degree);
                        }
                        break;
                    case CHOOSE_BIG_PICTURE:
                        // 从本地选择
                        if (Bimp.tempSelectBitmap.size() < 4 && resultCode == RESULT_OK && data != null) {
                            // data is null if the picker returns nothing; the picked picture's
                            // Uri is decoded.
                            bm = ImageTools.getBitmapFromUri(data.getData(), ReleasePostActivity.this, 1080, 1080);
                        }
                        break;
                    default:
                        break;
                }

                ZUIThread.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        // The bitmap is added before the upload starts, because the
                        // UPLOAD_SUCCESS_CODE handler files the returned name under the last
                        // picture in the list.
                        if (bm != null) {
                            ImageItem takePhoto = new ImageItem();
                            takePhoto.setBitmap(bm);
                            Bimp.tempSelectBitmap.add(takePhoto);
                        }

                        if (bm != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument of 100 does not change the
                            // bytes; the upload reply comes back to update() through the
                            // UploadControl registration.
                            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            UploadControl.getInstance().uploadFile(baos.toByteArray());
                            if (dialog != null) {
                                dialog.showDialog();
                            }
                        }

                        // Restarts the loading thread, which raises Bimp.max to the new size and
                        // refreshes the grid.
                        adapter.update();
                    }
                });
            }
        });
    }

    /**
     * 显示的gridview adapter
     * 
     */
    public class GridAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private boolean shape;
        /**
         * Created while the activity builds the adapter in initViews, so it is bound to the UI
         * thread's looper; message 1 from the loading thread refreshes the grid there.
         */
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        adapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }

        };

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void update() {
            loading();
        }

        /**
         * One cell per picture plus the add tile, capped at 9: 3 pictures give 4 cells and 9
         * pictures give 9, leaving no add tile.
         */
        public int getCount() {
            if (Bimp.tempSelectBitmap.size() == 9) {
                return 9;
            }
            return (Bimp.tempSelectBitmap.size() + 1);
        }

        public Object getItem(int arg0) {

            return null;
        }

        public long getItemId(int arg0) {

            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        private LayoutInflater inflater;

        public class ViewHolder {
            public ImageView image;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view keeps its ViewHolder in the tag, so the image view is looked up only
            // once per created view.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.aute_item_published_grida, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.aute_item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cell at index equal to the list size is the add tile; lower indices show the
            // stored bitmaps in list order.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
            }

            return convertView;
        }

        /**
         * The thread raises Bimp.max one step at a time until it equals the list size, sending a
         * refresh for each step and one more when they match; with max 0 and 2 pictures it sends
         * three. The loop ends only on equality, which is why DeletePic keeps max from exceeding
         * the size.
         */
        public void loading() {
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (Bimp.max == Bimp.tempSelectBitmap.size()) {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            break;
                        } else {
                            Bimp.max += 1;
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                }
            }).start();
        }
    }
}
