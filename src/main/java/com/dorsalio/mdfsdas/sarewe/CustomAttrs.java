package com.dorsalio.mdfsdas.sarewe;

/** The app's own view attributes, by styleable (res/values/attrs.xml). */
public final class CustomAttrs {
    /**
     * Holds constants only and is never instantiated.
     */
    private CustomAttrs() {
    }

    /**
     * The same array as the generated one, so indexes follow its attribute order.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /** 0 = adjust flags, 1 = height ratio, 2 = ratio target, 3 = width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
