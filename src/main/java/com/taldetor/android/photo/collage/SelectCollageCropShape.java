/*
 * Shows CollageRes.shape_icon entries in a grid and returns the matching CollageRes.shape entry to
 * the caller. The choice is sent under the "shape" extra with RESULT_OK. The back button finishes
 * without setting a result.
 */
package com.taldetor.android.photo.collage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.taldetor.android.R;

public class SelectCollageCropShape extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.select_collage_crop_shape);
        
        Button backButton = (Button) findViewById(R.id.collage_backId);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                finish();
            }
        });
        
        GridView grid = (GridView)findViewById(R.id.collageCropShapeGrid);
        grid.setAdapter(new ShapeAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent();
                // The grid position indexes both arrays, so shape and shape_icon must have the
                // same order and length.
                intent.putExtra("shape",CollageRes.shape[position]);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }
    
    /**
     * Drives the grid from CollageRes arrays; getCount uses shape.length while getView reads
     * shape_icon.
     */
    public class ShapeAdapter extends BaseAdapter {

        public final int getCount() {
            return CollageRes.shape.length;
        }

        public final Object getItem(final int position) {
            return 0;
        }

        public final long getItemId(final int position) {
            return position;

        }

        /**
         * Builds a new 100x100 ImageView for every call and does not reuse convertView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = new ImageView(SelectCollageCropShape.this);
            image.setLayoutParams(new GridView.LayoutParams(100,100));
            image.setImageResource(CollageRes.shape_icon[position]);
            
            return image;
        }
    }
}
