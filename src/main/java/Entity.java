/**
 * Node holding a colour array, with previous and next links for chaining entities.
 */
final class Entity {

    public int[] colors;
    public Entity previous, next;

    public Entity(AnimalSwimCanvas canvas, int[] colors) {
        this.colors = colors;
    }
}
