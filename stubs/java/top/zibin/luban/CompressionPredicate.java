// Stand-in for Luban's (top.zibin.luban) CompressionPredicate: no registry serves the library.
package top.zibin.luban;

/** Decides per file whether it is compressed (true) or handed back as it is (false). */
public interface CompressionPredicate {
    boolean apply(String path);
}
