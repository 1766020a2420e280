/*
 * Shows the image URLs passed in the intent in a swipeable carousel, starting with the one passed
 * as "image". onCreate reads the extras, sets the title from the image count and reorders the
 * array with setImageArray so that the chosen image is at position 0. The carousel then calls
 * setImageForPosition for each page, which loads that URL with Picasso.
 */
package com.telsafen.geoworld.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telsafen.geoworld.R;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.CirclePageIndicator;
import com.synnapps.carouselview.ImageListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageGalleryActivity extends BaseActivity implements ImageListener {

    CarouselView carouselView;
    String[] images;
    String image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isBackable = true;
        shouldShowLogo = false;
        isMenuEnabled = false;

        // Read before super.onCreate so that name is already set from the image count, like the
        // other flags above.
        images = getIntent().getExtras().getStringArray("images");
        image = getIntent().getExtras().getString("image");

        if(images.length > 1)
            name = "Photos";
        else
            name = "Photo";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        setImageArray();

        carouselView = (CarouselView) findViewById(R.id.carouselView);
        carouselView.setPageCount(images.length);

        CirclePageIndicator indicator = (CirclePageIndicator) carouselView.findViewById(R.id.indicator);
        // The page indicator is hidden when there is only one image.
        if(indicator != null && images.length == 1)
            indicator.setVisibility(View.GONE);

        carouselView.setImageListener(this);

        // The interval is so long that the carousel in effect never slides on its own.
        carouselView.setSlideInterval(Integer.MAX_VALUE);
    }

    /**
     * Rotates the array so the selected image comes first. Example: [a, b, c, d] with b selected
     * gives selectedIndex 1, a rotation of 3, and [b, c, d, a]. With no match, selectedIndex stays 0
     * and the order does not change.
     */
    private void setImageArray() {
        int selectedIndex = 0;
        for(int i = 0; i < images.length; i++){
            if(images[i].equals(image)){
                selectedIndex = i;
                break;
            }
        }
        // The list from Arrays.asList writes through to images, so rotate reorders the array in
        // place; toArray then makes a new array from it.
        List array = Arrays.asList(images);
        Collections.rotate(array, array.size() - selectedIndex);
        images = (String[]) array.toArray(new String[0]);
    }

    @Override
    public void setImageForPosition(int position, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The placeholder shows while the image loads, and fit() scales the image to the view's
        // size.
        Picasso.with(this)
                .load(images[position])
                .placeholder(R.mipmap.ic_loading)
                .fit()
                .centerInside()
                .into(imageView);
    }
}
