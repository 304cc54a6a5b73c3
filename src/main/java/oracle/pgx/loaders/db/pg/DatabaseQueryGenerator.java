package oracle.pgx.loaders.db.pg;

/**
 * Gives the store query of a database filter: the filtered key at index 0 and the value at index 1.
 */
@FunctionalInterface
public interface DatabaseQueryGenerator {
  /**
   * partition is the partition the query is for; the Blueprints context always passes 0.
   */
  String[] generateQuery(int partition);
}
