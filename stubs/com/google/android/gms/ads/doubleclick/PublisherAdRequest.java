package com.google.android.gms.ads.doubleclick;

/** Stand-in for Google Ad Manager's ad request; the stand-in ad view reads nothing from it. */
public final class PublisherAdRequest
{
    public static final class Builder
    {
        /**
         * Ignored here; the SDK sends it with the request.
         */
        public Builder addCustomTargeting( String key, String value )
        {
            return this;
        }

        public Builder setPublisherProvidedId( String id )
        {
            return this;
        }

        public PublisherAdRequest build()
        {
            return new PublisherAdRequest();
        }
    }
}
