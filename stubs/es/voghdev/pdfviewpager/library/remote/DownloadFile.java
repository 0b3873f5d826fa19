// Stand-in for PDFViewPager's es.voghdev.pdfviewpager.library.remote.DownloadFile (library not
// served here): only the nested Listener that RemotePDFViewPager reports to.
package es.voghdev.pdfviewpager.library.remote;

public interface DownloadFile {

    /** Download callbacks, all called on the main thread. */
    interface Listener {
        void onSuccess(String url, String destinationPath);

        void onFailure(Exception e);

        void onProgressUpdate(int progress, int total);
    }
}
