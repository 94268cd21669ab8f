/*
 * Declares a converter from Options to Result that also reports, for a given Source, whether it
 * accepts it and at what priority.
 */
package com.example.settings;

import com.example.app.common.Converter;
import com.example.app.common.source.Source;
import com.example.app.options.Options;

public interface ResultConverter extends Converter<Result, Options> {

    Result convert(Options input);

    boolean      accepts(Source input);
    int         priority(Source source);
}
