/*
 * Runs a keyword search on creation and again on each pull-to-refresh, and shows the results in a
 * list. Tapping a result opens ProductDetailActivity. The first search goes through FetchDataTask.
 * A refresh runs onRefresh off the UI thread and hands its list to MsgHandler, which calls update
 * on the UI thread. update copies the results into mSearchProducts, the list the adapter reads.
 */
package com.solvolio.health.shangcheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.solvolio.health.Doc.DataFetchFunc;
import com.solvolio.health.Doc.Product;
import com.solvolio.health.R;
import com.solvolio.health.tools.ProgressDialog;
import com.solvolio.health.widget.PullToRefreshListener;
import com.solvolio.health.widget.RefreshableView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows search results for the keyword passed under KEY_WORD. Each search fills a list of its
 * own off the UI thread; the results replace mSearchProducts on the UI thread.
 */
public class ShangchengSearchActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshListener {
    private static final int UPDATE_UI = 1;
    /**
     * Intent extra key for the keyword; ShangchengFragment sets it when its search box is
     * submitted.
     */
    public static final String KEY_WORD = "KEY_WORD";
    EditText mEditTextSearch;
    RefreshableView mRefreshView;
    ListView listView;
    ProductBriefAdapter adapter;
    String mKeyWord;
    List<Product> mSearchProducts = new ArrayList<Product>();
    private Handler mHdl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shangcheng_search_layout);
        Intent it = getIntent();
        // Created on the UI thread, so its messages are handled there.
        mHdl = new MsgHandler(this);
        mKeyWord = it.getStringExtra(KEY_WORD);
        mEditTextSearch = (EditText) findViewById(R.id.editTextSearch);
        mEditTextSearch.setText(mKeyWord);
        // Started before the adapter is set. onPostExecute runs on the UI thread only after
        // onCreate returns, so update finds the adapter in place.
        new FetchDataTask().execute(mKeyWord);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ProductDisplayAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        mRefreshView = (RefreshableView) findViewById(R.id.refreshable_view);
        mRefreshView.setOnRefreshListener(this, R.id.refreshable_view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Product p=adapter.getItem(position);
        Intent it = new Intent(this, ProductDetailActivity.class);
        Bundle bundle=new Bundle();
        // The tapped Product goes to the detail screen as a Serializable under "PRODUCT".
        bundle.putSerializable("PRODUCT", p);
        it.putExtras(bundle);
        startActivity(it);
    }

    class ProductDisplayAdapter extends ProductBriefAdapter {
        public ProductDisplayAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return mSearchProducts.size();
        }

        @Override
        public Product getItem(int position) {
            return mSearchProducts.get(position);
        }
    }
    /**
     * Clears and refills the same list instead of replacing it, so the adapter keeps reading
     * mSearchProducts.
     */
    private void update(List<Product> found) {
        mSearchProducts.clear();
        mSearchProducts.addAll(found);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
       // Runs off the UI thread; searchProduct fills a new list, and its return value is tested
       // against 1.
       List<Product> found = new ArrayList<Product>();
       int ret= DataFetchFunc.searchProduct(mKeyWord, found);
       if (DataFetchFunc.SUCCESS_DONE==ret){
           // Once the search reports SUCCESS_DONE, the refresh listener is removed, and further
           // pulls start no search.
           mRefreshView.setOnRefreshListener(null, R.id.refreshable_view);
       }
       // The results travel as msg.obj and are copied into the shown list in update, on the UI
       // thread.
       mHdl.obtainMessage(UPDATE_UI, found).sendToTarget();
    }
    
    class FetchDataTask extends AsyncTask<String, Void, List<Product>> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.ShowDialog(R.string.common_loading,
                    ShangchengSearchActivity.this, null);
        }

        @Override
        protected List<Product> doInBackground(String... params) {
            String keyword = params[0];
            List<Product> found = new ArrayList<Product>();
            // The return value is not used here; whatever searchProduct put in found is shown.
            DataFetchFunc.searchProduct(keyword, found);
            return found;
        }

        @Override
        protected void onPostExecute(List<Product> found) {
            super.onPostExecute(found);
            mProgressDialog.dismiss();
            update(found);
        }

    }
    /**
     * Holds the activity through a SoftReference, so a pending message does not keep it alive.
     */
    static class MsgHandler extends Handler {
        private SoftReference<ShangchengSearchActivity> mUi;
        
        public MsgHandler (ShangchengSearchActivity ui) {
            mUi = new  SoftReference<ShangchengSearchActivity>(ui);
        }
        
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
            case UPDATE_UI:
                mUi.get().update((List<Product>) msg.obj);
                break;
            }
        }
    }
}
