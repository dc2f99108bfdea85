/*
 * Stand-in for libomp.so, which RealEsrganNcnn loads before the ncnn library. The stand-in
 * ncnn library needs nothing from it, so this builds into an empty shared library.
 */
typedef int empty_unit;
