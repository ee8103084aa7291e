// Stand-in for the nend ad SDK's banner listener: a failed, b received, c clicked, d dismissed.
package a.a.a;

public interface k {
    void a(o view);

    void b(o view);

    void c(o view);

    void d(o view);
}
