/*
 * Callback that hands on an int position to open that photo's detail.
 */
package zenbero.salat.alnaby;

public interface ItemClickListener {

    void openPhotoDetail(int position);
}
