package oracle.goldengate.datasource;

/**
 * Visitor over transactions and operations; see {@link DsTransaction#accept} and
 * {@link DsOperation#accept}.
 */
public interface DsVisitor {
  void visit(DsTransaction tx);

  void visit(DsOperation op);
}
