/*
 * Shows a paged product list with sorting, a class filter and a search box in the title. Every
 * change of sort or class, and every pull-down refresh, goes through doFetch. doFetch keeps one
 * FetchDataTask running at a time. That task reads the current mKey, mOrder and mClassId fields,
 * and addProduct uses its result to replace or extend mProducts, which the adapter reads directly.
 * FetchClassTask loads the top-level classes into mProductClasses, and the class popup is rebuilt
 * from that map each time it opens. The title's right button toggles the search box through
 * mStatus, and a submitted keyword opens ShangchengSearchActivity.
 */
package com.solvolio.health.shangcheng;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolio.health.Doc.DataFetchFunc;
import com.solvolio.health.Doc.Product;
import com.solvolio.health.Doc.ProductClass;
import com.solvolio.health.Doc.ProductInfo;
import com.solvolio.health.R;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.ProgressDialog;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.views.TitleViewSimple;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ShangchengFragment extends Fragment implements View.OnClickListener,
        TitleViewSimple.OnSimpleTitleActed, OnRefreshListener {
    /**
     * Message code that MsgHandler acts on; it only notifies the adapter.
     */
    private static final int UPDATE_UI = 1;
    TitleViewSimple mTitle;
    RefreshListView listView;
    ProductBriefAdapter adapter;
    /**
     * Id of the sort label that last got an arrow. It starts on the hot label, so the first tap on
     * hot only flips mOrder and resets no other label.
     */
    private Integer mPreviousSort = R.id.textViewHot;
    /**
     * Sort type sent to fetchProduct: 1 for hot, 2 for comment, 3 for price, as set by onClick. It
     * is null until a sort label is tapped.
     */
    private Integer mKey;
    /**
     * Sent to fetchProduct as 1 when true and 2 when false. When true, the active label shows the
     * up arrow.
     */
    private boolean mOrder = false;
    PopupWindow popupWindow;
    List<Product> mProducts = new ArrayList<Product>();
    Map<String, List<ProductClass>> mProductClasses = new HashMap<String, List<ProductClass>>();
    /**
     * Class filter sent to fetchProduct; it is null until a class is chosen in the popup.
     */
    private Integer mClassId;
    /**
     * Copied from each page's mHasMore; once it is false, onLoadMoring stops asking for pages.
     */
    private boolean mHasMore = true;
    private FetchDataTask mFetchDataTask;
    /**
     * SEARCH while the title's search box is closed, CANCEL_SEARCH while it is open.
     */
    private Status mStatus = Status.SEARCH;
    /**
     * Turns each img src written by setSortViewStatus back into a drawable; the src is a drawable
     * resource id in decimal.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable d = getResources().getDrawable(id);
            // A Drawable starts with empty bounds and would draw nothing inline, so it is given
            // its intrinsic size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shangcheng_fragment,
                container, false);
        mTitle = (TitleViewSimple) rootView.findViewById(R.id.viewTitle);
        mTitle.setOnTitleActed(this);
        listView = (RefreshListView) rootView.findViewById(R.id.list_view);
        listView.setOnRefreshListener(this);
        adapter = new ProductDisplayAdapter(this.getActivity());
        listView.setAdapter(adapter);
        // Starts with the search box hidden and the search icon shown, which matches mStatus
        // starting as SEARCH.
        mTitle.closeSearchOfTitle();
        // A keyword typed in the title's search box opens the search screen.
        ((TextView) rootView.findViewById(R.id.editTextSearch)).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // A keyboard's Enter calls this on key down and again on key up.
                        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                            return true;
                        }
                        // The text goes as typed, with no check, so an empty box still opens the
                        // search screen.
                        Intent it = new Intent(getActivity(), ShangchengSearchActivity.class);
                        it.putExtra(ShangchengSearchActivity.KEY_WORD, v.getText().toString());
                        startActivity(it);
                        return true;
                    }
                });

        // The class list and the first product page load side by side, each behind its own loading
        // dialog.
        new FetchClassTask().execute();
        doFetch(true);

        rootView.findViewById(R.id.imageViewClass).setOnClickListener(this);
        rootView.findViewById(R.id.textViewSort).setOnClickListener(this);
        rootView.findViewById(R.id.textViewHot).setOnClickListener(this);
        rootView.findViewById(R.id.textViewPrice).setOnClickListener(this);
        rootView.findViewById(R.id.textViewComment).setOnClickListener(this);
        return rootView;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    /**
     * A page from offset 0 replaces the list, and any later page is appended. For example, after a
     * refresh returns 20 items, load-more asks from 20, and the page with mStart 20 goes after
     * them. On refresh the list object from ProductInfo itself is kept, so later pages are added
     * to that list.
     */
    public void addProduct(ProductInfo products) {
        mHasMore = products.mHasMore;
        if (products.mStart != 0) {
            mProducts.addAll(products.mProducts);
        } else {
            mProducts = products.mProducts;
        }
        Log.d("DBG", "Sz:\t" + mProducts.size());
    }

    /**
     * Classes are stored by parent id, with a null parent kept under the key "". A null list is
     * ignored, so any earlier entry stays.
     */
    public void addProductClasses(Integer pId, List<ProductClass> pcs) {

        if (pcs != null) {
            String key;
            if (pId == null) {
                key = "";
            } else {
                key = pId.toString();
            }
            mProductClasses.put(key, pcs);
        }
    }

    /**
     * Uses the same key rule as addProductClasses, and returns null when nothing is stored for
     * that id.
     */
    public List<ProductClass> getProductClass(Integer pId) {
        String key;
        if (pId == null) {
            key = "";
        } else {
            key = pId.toString();
        }
        return mProductClasses.get(key);
    }

    /**
     * Scans the loaded pages in order and returns the first product with that id, or null if none
     * has it.
     */
    public Product getProductById(int id) {
        Product product = null;
        Iterator<Product> i = mProducts.iterator();

        while (i.hasNext()) {
            product = i.next();
            if (product.getProductId() == id)
                return product;

        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

        // The comment, price and hot labels pass sort types 2, 3 and 1; the class icon opens the
        // class popup instead of sorting.
        case R.id.textViewComment:
            setSortViewStatus(id, 2);
            break;
        case R.id.textViewPrice:
            setSortViewStatus(id, 3);
            break;
        case R.id.imageViewClass:
            funcShowClassMenu(v);
            break;
        case R.id.textViewHot:
            setSortViewStatus(id, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Tapping the active label flips the order. Tapping another label resets the old one to the
     * neutral icon and starts the new one with mOrder true. For example, from hot, tapping price
     * gives mKey 3, mOrder true and an up arrow on price. Each call refetches from offset 0.
     */
    private void setSortViewStatus(int resid, int type) {
        String text;
        mKey = type;
        if (resid == mPreviousSort) {
            mOrder = !mOrder;
        } else {
            TextView tv = (TextView) getView().findViewById(mPreviousSort);
            // The hint holds the label's plain text, so the shown text is rebuilt as hint plus an
            // inline image.
            text = tv.getHint() + "<img src=\"" + R.drawable.shangcheng_sort + "\">";
            tv.setText(Html.fromHtml(text, imageGetter, null));
            mOrder = true;
        }
        TextView tv = (TextView) getView().findViewById(resid);

        text = tv.getHint()
                + "<img src=\""
                + (mOrder ? R.drawable.shangcheng_sort_up
                        : R.drawable.shangcheng_sort_down) + "\">";
        tv.setText(Html.fromHtml(text, imageGetter, null));

        // Saved only after both labels are drawn, so the next call knows which label to reset.
        mPreviousSort = resid;
        doFetch(true);
    }

    private void funcShowClassMenu(View v) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        LinearLayout popupView = (LinearLayout) inflater.inflate(
                R.layout.class_popup_layout, null);

        // Top-level classes sit under the null key. If FetchClassTask has not finished, the menu
        // opens with no rows.
        List<ProductClass> pcs = getProductClass(null);
        if (pcs == null) {
            pcs = new ArrayList<ProductClass>();
        }
        ViewGroup vgMenu = (ViewGroup) popupView
                .findViewById(R.id.viewGroupMenu);

        for (ProductClass pc : pcs) {

            View productClass = inflater.inflate(
                    R.layout.class_popup_layout_item, null);
            TextView textViewTitle = (TextView) productClass
                    .findViewById(R.id.textViewClassName);
            textViewTitle.setText(pc.getName());

            vgMenu.addView(productClass);

            productClass.setOnClickListener(new PopupListener(pc.getId()));
            Integer classid = pc.getId();
            // Compared with equals because mClassId can be null; while it is null, no row is
            // marked.
            if (classid.equals(mClassId)) {
                productClass.findViewById(R.id.shangcheng_type_selected)
                        .setVisibility(View.VISIBLE);
            }
        }

        // Full-screen and focusable, so the popup takes all touches until it is dismissed.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // An empty background drawable is set so that an outside touch can dismiss the popup on
        // older Android versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
                (Bitmap) null));
        popupWindow.showAsDropDown(v);

    }

    /**
     * Only one fetch runs at a time. Cancelling the previous task means its onPostExecute never
     * runs, so its dialog is closed here. A refresh asks from offset 0; otherwise, with 20 items
     * loaded, it asks from 20.
     */
    private void doFetch(boolean refresh) {
        if (mFetchDataTask != null) {
            mFetchDataTask.cancel(true);
            mFetchDataTask.mProgressDialog.dismiss();
        }
        mFetchDataTask = new FetchDataTask();
        mFetchDataTask.execute(refresh ? 0 : mProducts.size());
    }

    private void update() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment through a SoftReference, so a queued message does not keep the fragment
     * alive.
     */
    static class MsgHandler extends Handler {
        private SoftReference<ShangchengFragment> mUi;

        public MsgHandler(ShangchengFragment ui) {
            mUi = new SoftReference<ShangchengFragment>(ui);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_UI:
                mUi.get().update();
                break;
            }
        }
    }

    /**
     * Calls getProducts() on every call, so it follows mProducts even after addProduct swaps in a
     * new list.
     */
    class ProductDisplayAdapter extends ProductBriefAdapter {
        public ProductDisplayAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return getProducts().size();
        }

        @Override
        public Product getItem(int position) {
            return getProducts().get(position);
        }
    }

    @Override
    public void onClickLeftButton() {

    }

    @Override
    public void onClickRightButton() {
        // Toggles on every right-button press. The title starts with search closed (SEARCH), so
        // the first press opens it.
        if (mStatus == Status.SEARCH) {
            mTitle.openSearchOfTitle();
            mStatus = Status.CANCEL_SEARCH;
        } else {
            mTitle.closeSearchOfTitle();
            mStatus = Status.SEARCH;
        }
    }

    /**
     * Each popup row keeps its own class id. A tap sets the filter, refetches from offset 0 and
     * closes the popup.
     */
    class PopupListener implements View.OnClickListener {
        int classId;

        public PopupListener(int classId) {
            this.classId = classId;
        }

        @Override
        public void onClick(View v) {
            mClassId = this.classId;
            doFetch(true);
            popupWindow.dismiss();
        }
    }

    /**
     * The one argument is the offset. Sort, order and class are read from the fragment when
     * doInBackground runs.
     */
    class FetchDataTask extends AsyncTask<Integer, Void, ProductInfo> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.ShowDialog(R.string.common_loading,
                    getActivity(), null);
        }

        @Override
        protected ProductInfo doInBackground(Integer... params) {
            return DataFetchFunc.fetchProduct(mKey, mOrder ? 1 : 2, mClassId,
                    params[0]);
        }

        @Override
        protected void onPostExecute(ProductInfo ret) {
            // A null result leaves mProducts unchanged, but the dialog, header and footer are
            // still hidden.
            if (ret != null) {
                addProduct(ret);
            }
            mProgressDialog.dismiss();
            adapter.notifyDataSetInvalidated();
            listView.hideHeaderView();
            listView.hideFooterView();
        }
    }

    enum Status {
        NONE, SEARCH, CANCEL_SEARCH
    }

    /**
     * Fetches the top-level classes; addProductClasses stores them under the null key.
     */
    class FetchClassTask extends AsyncTask<Integer, Void, List<ProductClass>> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.ShowDialog(R.string.common_loading,
                    getActivity(), null);
        }

        @Override
        protected List<ProductClass> doInBackground(Integer... params) {
            return DataFetchFunc.fetchProductClasses();
        }

        @Override
        protected void onPostExecute(List<ProductClass> ret) {
            addProductClasses(null, ret);
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDownPullRefresh() {
        doFetch(true);
    }

    @Override
    public void onLoadMoring() {
        // After a page that says there is no more, load-more ends without asking.
        if (!mHasMore) {
            listView.hideFooterView();
            return;
        }
        doFetch(false);
    }
}
