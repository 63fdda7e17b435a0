package wan.util.showtime;

/**
 * marker for ordering items
 */
public interface OrderedItems {}
