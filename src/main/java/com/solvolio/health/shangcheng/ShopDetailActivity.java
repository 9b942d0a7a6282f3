/*
 * Shows a long intro in a TextImageView above a list; tapping any row opens ProductDetailActivity
 * and closes this screen.
 */
package com.solvolio.health.shangcheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvolio.health.R;
import com.solvolio.health.widget.TextImageView;

public class ShopDetailActivity extends Activity implements AdapterView.OnItemClickListener{
    TextImageView tiv;
    ListView listView;
    ProductBriefAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_shop_detail);
        tiv=(TextImageView) findViewById(R.id.viewIntro);
        listView=(ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        String title="首都医科大学附属北京朝阳医院创建于 1958 年 2 月 24 日 ，是北京市卫生局直属医院，是集医疗、教学、科研、预防为一体的三级甲等医院，是首都医科大学第三临床医学院，也是北京市医疗保险 A 类定点医疗机构。 2004 年年底，中铁建总医院正式划转北京市并入北京朝阳医院，正式命名为北京朝阳医院京西院区。";
        // The fixed text is passed twice, joined, as the intro.
        tiv.init(title+title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again in onWindowFocusChanged each time the window gains or loses focus.
        tiv.update();
        
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        tiv.update();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // No extras are passed, so the detail screen gets no product from here. finish() removes
        // this screen from the back stack.
        startActivity(new Intent(this,ProductDetailActivity.class));
        finish();
    }


}
