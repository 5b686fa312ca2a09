package com.dalvinia.net.http.extractor;

import com.aldelix.net.Cookie;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * This actor extracts (or creates) a cookie with a specified name and a value
 * taken from a parameter set.
 * <p />
 * This actor currently will always (re-)set the value of the specified cookie
 * and sets its expiration to -1.
 */
public class CookieDatasetExtractor extends AbstractCookieExtractor implements Serializable {

     /**
     * Name of cookie to create or locate.
     */
    private final String _name;

    /**
     * ParamID to get value from user state.
     */
    private final ParamID _param_id;

    /**
     * Use a custom serialVersionUID for interoperability.
     */
    private static final long serialVersionUID = 7332297488958709799L;


    /**
     * Create an instance of this actor with the specified cookie name and
     * parameter set id.
     *
     * @param   name
     *          name of the cookie to look for or create.
     * @param   param_id
     *          parameter set id of the value to use in the cookie.
     */
    public CookieDatasetExtractor(String name, ParamID param_id) {
        _name = name;
        _param_id = param_id;
    }


    /**
     * This is where we do all the work.
     *
     * @param   request
     *          HTTP request associated with this extraction; maybe <code>null</code>.
     * @param   response
     *          HTTP response currently being processed; may be <code>null</code>.
     * @param   user
     *          user state holding the cookie jar and parameter values;
     *          must not be <code>null</code>.
     */
    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws OutOfDataError {
        // A missing cookie is created with no value, the request's domain and path "/", and is
        // added to the jar before the dataset is read.
        Cookie cookie = user.getCookieJar().find(_name);
        if (cookie == null) {
            cookie = new Cookie(_name, null, getDomainString(request, assembler), "/");
            user.getCookieJar().add(cookie);
            if(_debug_show_extraction) {
               Debug.log.out("CookieDatasetExtractor.extractData() - creating new cookie '" +
                   _name +
                   "'");
            }
        }

        // grab the dataset value and update the cookie
        byte []value = user.getParameterProvider().getByteValue(_param_id);
        cookie.setValue(value);

        // The expiration is reset to -1 on every run, whether the cookie is new or existing.
        cookie.setExpiration(-1);
        if(_debug_show_extraction) {
           Debug.log.out("CookieDatasetExtractor.extractData() - setting value of cookie '" +
               _name +
               "' to '" +
               new String(value) +
               "'");
        }
    }


    @Override
    public CharSequence getDescription() {
        return toString();
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // The only dependency is the parameter set value; a new source object is built on each
        // call.
        return Collections.singleton(
            (DataSource<Http>) new DatasetParameterSource(
                DataSourceInitializer.upgradeTag(this),
                _param_id
            )
        );
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext<Http> references) {
        // The parameter id is not a data source reference, so nothing is replaced.
        return this;
    }
}
