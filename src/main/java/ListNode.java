final class ListNode {

    public int[] colors;
    public ListNode previous, next;

    public ListNode(MainCanvas canvas, int[] colors) {
        // The array is stored by reference; previous and next start null.
        this.colors = colors;
    }
}
