// Stand-in for PDFViewPager's es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter (library
// not served here): one page per PDF page, rendered with android.graphics.pdf.PdfRenderer into an
// ImageView (an empty ImageView if rendering fails); close() releases the renderer. Its Builder makes
// one whose pages report taps to a click listener.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

/**
 * The constructor opens the file and reads the page count once, leaving zero pages if opening
 * fails; each page is rendered only when the ViewPager instantiates it, onto a white bitmap as
 * wide as the display, with its height scaled by the page's aspect ratio.
 */
public class PDFPagerAdapter extends PagerAdapter {

    private final Context context;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private final int pageCount;
    private View.OnClickListener pageClickListener;

    public PDFPagerAdapter(Context context, String pdfPath) {
        this.context = context;
        int count = 0;
        try {
            descriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            count = renderer.getPageCount();
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
        pageCount = count;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (PdfRenderer.Page page = renderer.openPage(position)) {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = Math.max(1, width * page.getHeight() / page.getWidth());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            view.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.setOnClickListener(pageClickListener);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Releases the renderer and the file; pages built later stay empty. */
    public void close() {
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        renderer = null;
        descriptor = null;
    }

    public static class Builder {
        private final Context context;
        private String pdfPath = "";
        private View.OnClickListener pageClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPdfPath(String pdfPath) {
            this.pdfPath = pdfPath;
            return this;
        }

        public Builder setOnPageClickListener(View.OnClickListener listener) {
            pageClickListener = listener;
            return this;
        }

        public PDFPagerAdapter create() {
            PDFPagerAdapter adapter = new PDFPagerAdapter(context, pdfPath);
            adapter.pageClickListener = pageClickListener;
            return adapter;
        }
    }
}
