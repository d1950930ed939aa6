package org.jpedal.objects;

/**
 * The plug-in's view of the page sizes: p height, n width, d/c crop box x/y, h/b crop box
 * width/height, s rotation.
 */
public interface g {

    int p(int page);

    int n(int page);

    int d(int page);

    int c(int page);

    int h(int page);

    int b(int page);

    int s(int page);
}
