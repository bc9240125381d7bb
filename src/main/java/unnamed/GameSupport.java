package unnamed;

/**
 * Declared by GameUtil (field support) and used nowhere else.
 */
public class GameSupport {
}
