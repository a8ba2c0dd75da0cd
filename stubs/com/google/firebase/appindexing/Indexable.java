package com.google.firebase.appindexing;

/** Stand-in for Firebase App Indexing's index entry: a name and the URL that opens it. */
public interface Indexable
{
    String getName();

    String getUrl();

    /** Builds an entry. */
    class Builder
    {
        private String name;
        private String url;

        public Builder setName( String name )
        {
            this.name = name;
            return this;
        }

        public Builder setUrl( String url )
        {
            this.url = url;
            return this;
        }

        /**
         * Captures name and url now, so later setters leave built entries unchanged; unset fields
         * give null.
         */
        public Indexable build()
        {
            final String name = this.name;
            final String url = this.url;
            return new Indexable()
            {
                @Override
                public String getName()
                {
                    return name;
                }

                @Override
                public String getUrl()
                {
                    return url;
                }
            };
        }
    }
}
