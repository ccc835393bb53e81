package telvoto.mtn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * One news item, opened from a NewsAdapter2 row: its image above its title and HTML body.
 */
public class NewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        Intent intent = getIntent();
        String image = intent.getStringExtra("newsimg");
        String image2 = intent.getStringExtra("time");
        // The same fallback as NewsAdapter2's rows: image, then the second image, then nophoto.
        Object source = R.drawable.nophoto;
        if (image != null && image.length() > 5) {
            source = image;
        } else if (image2 != null && image2.length() > 5) {
            source = image2;
        }
        Glide.with(this).load(source).apply(new RequestOptions().centerCrop())
                .into((ImageView) findViewById(R.id.imageView));

        ArrayList<NewsItem> items = new ArrayList<>();
        items.add(new NewsItem(intent.getStringExtra("newsName"), intent.getStringExtra("newsMsg")));
        ExpandableHeightListView listView = (ExpandableHeightListView) findViewById(R.id.listView);
        listView.setAdapter(new NewsAdapter(this, items));
    }
}
